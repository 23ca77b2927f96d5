/*
 * Lombok bean filled field by field through setters. Both collections start empty rather than
 * null, and the LinkedHashMap keeps document ids in the order they are put.
 */
package com.calvitra.response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A discovery theme as answered: its name, distinct term count, occurrences, occurrences per
 * document (by document id) and, in term snapshots, its terms.
 */
@Data
@NoArgsConstructor
public class GroupResponse {
    private String theme;
    private long termCount;
    private long occurrences;
    private Map<String, Long> documentOccurrences = new LinkedHashMap<>();
    private List<String> terms = new ArrayList<>();
}
