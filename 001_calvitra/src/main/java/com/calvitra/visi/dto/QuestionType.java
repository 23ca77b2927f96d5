/*
 * Clarification question kinds; single choice is the only one defined.
 */
package com.calvitra.visi.dto;

public enum QuestionType {
    SINGLE_SELECT
}
