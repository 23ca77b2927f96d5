/*
 * One selectable answer of a clarification question, by id and label.
 */
package com.calvitra.visi.dto;

public record ClarificationOption(String id, String label) {
}
