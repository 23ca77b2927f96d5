/*
 * Static conversion of a watch-word list into a JSON string, using the caller's ObjectMapper.
 */
package com.calvitra.watchwords.mapper;

import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** Watch-word lists in the shapes other systems take them. */
public final class WatchWordListMapper {

    private WatchWordListMapper() {
    }

    /** The list as the document scan service takes it: {"id", "name", "words": [...]}. */
    public static String toVtApiWatchwordsJson(final WatchWordListResponse list, final ObjectMapper objectMapper) {
        // Only id, name and words are written, in that order. isDefault is left out, and null
        // fields are written as JSON null unless the mapper is configured otherwise.
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", list.getId());
        json.put("name", list.getName());
        json.put("words", list.getWords());
        try {
            return objectMapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            // The checked Jackson error becomes an unchecked IllegalStateException.
            throw new IllegalStateException("Cannot write the watch-word list " + list.getId(), e);
        }
    }
}
