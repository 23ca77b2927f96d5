/*
 * Both maps are final and set once by the all-args constructor; there are getters only, with no
 * setters or builder.
 */
package com.calvitra.proposaloutline.dto;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Paragraph text gathered per section label, and the labels each document contributed to. */
@Getter
@AllArgsConstructor
public class ClassificationResult {
    private final Map<String, String> sections;
    private final Map<Integer, Set<String>> documentMapping;
}
