/*
 * Maps each owner type to the TaDocumentSource bean that declares it, so callers such as the
 * analysis service choose a document source by owner type alone.
 */
package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** The document source of each owner type, collected from the TaDocumentSource beans. */
@Component
public class TaDocumentSourceRegistry {

    /**
     * If two source beans report the same supportedType, put keeps the one that comes later in the
     * injected list.
     */
    private final Map<TaOwnerType, TaDocumentSource> sources = new EnumMap<>(TaOwnerType.class);

    public TaDocumentSourceRegistry(List<TaDocumentSource> documentSources) {
        documentSources.forEach(source -> sources.put(source.supportedType(), source));
    }

    public TaDocumentSource get(TaOwnerType ownerType) {
        TaDocumentSource source = sources.get(ownerType);
        // An owner type that has no source bean fails here with IllegalArgumentException and never
        // yields null.
        if (source == null) {
            throw new IllegalArgumentException("No document source for owner type " + ownerType);
        }
        return source;
    }
}
