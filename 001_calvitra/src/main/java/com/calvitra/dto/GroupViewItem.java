/*
 * Mutable Lombok bean for one discovery view row. It has a no-argument constructor and an
 * all-fields one, which takes docId, theme, term, termCount and occurrences in that order.
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of a discovery view: a theme (group) with, for one document (docId) or the whole folder
 * (docId null), the term (null in group rows), its distinct term count and its occurrences.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupViewItem {
    private Integer docId;
    private String theme;
    private String term;
    private long termCount;
    private long occurrences;
}
