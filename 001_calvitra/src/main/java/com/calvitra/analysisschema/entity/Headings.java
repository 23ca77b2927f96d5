/*
 * Wraps the heading texts as one list of strings under the JSON property heading, with Lombok
 * accessors; unknown properties are skipped when read.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The paragraphs taken for headings (short, unpunctuated lines). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Headings {
    private List<String> heading;
}
