/*
 * Defines the technical-alignment error catalogue as enum constants, each pairing a short code
 * string with a default message. Lombok's required-args constructor fills the two final fields
 * from each constant's arguments in declaration order, and Lombok generates getters for both.
 */
package com.calvitra.technicalalignment.dto;

import com.calvitra.dto.response.ErrorCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes specific to technical alignment operations.
 * Error codes follow the pattern TAxxx.
 */
@Getter
@RequiredArgsConstructor
public enum TechnicalAlignmentErrorCode implements ErrorCode {
    /**
     * Codes in the TA001–TA021 block cover analysis lifecycle, entity state, LLM stages and
     * persistence failures.
     */
    ENTITY_NOT_FOUND("TA001", "NextGen entity not found"),
    ANALYSIS_NOT_FOUND("TA002", "Technical alignment analysis not found"),
    ANALYSIS_ALREADY_EXISTS("TA003", "Analysis already exists for this entity"),
    ANALYSIS_IN_PROGRESS("TA004", "Analysis is currently in progress"),
    INSUFFICIENT_PERMISSIONS("TA005", "Insufficient permissions to perform this operation"),
    WORKSPACE_MISMATCH("TA006", "Entity does not belong to current workspace"),
    INVALID_PROCESSING_STATUS("TA007", "Invalid processing status for requested operation"),
    ENTITY_LOCKED("TA008", "Entity is currently locked by another analysis"),
    CONTRACT_ENTITIES_NOT_FOUND("TA009", "No contract entities found for analysis"),
    LLM_SERVICE_ERROR("TA010", "LLM service temporarily unavailable"),
    TERM_EXTRACTION_FAILED("TA011", "Term extraction failed"),
    SYNONYM_GENERATION_FAILED("TA012", "Synonym generation failed"),
    SCORING_CALCULATION_FAILED("TA013", "Scoring calculation failed"),
    ANALYSIS_CANCELLED("TA014", "Analysis was cancelled"),
    INVALID_ANALYSIS_REQUEST("TA015", "Invalid analysis request parameters"),
    DATABASE_ERROR("TA016", "Database operation failed"),
    PROCESSING_TIMEOUT("TA017", "Analysis processing timed out"),
    NOTIFICATION_DELIVERY_FAILED("TA018", "Failed to deliver progress notification"),
    SESSION_EXPIRED("TA019", "User session has expired"),
    RESULTS_NOT_FOUND("TA020", "Analysis results not found"),
    CANCELLATION_FAILED("TA021", "Analysis cancellation failed"),
    /**
     * Declaration order does not follow code order: this constant carries TA031 while its
     * neighbours are TA021 and TA022, so ordinal() does not track the numeric code and lookups
     * should match on getCode().
     */
    OPERATION_ID_NOT_FOUND("TA031", "Operation ID not found for analysis"),
    /**
     * TA022–TA025 cover request-shape problems: validation, missing parameters, type mismatches
     * and malformed bodies.
     */
    VALIDATION_ERROR("TA022", "Request validation failed"),
    MISSING_PARAMETER("TA023", "Required parameter is missing"),
    TYPE_MISMATCH("TA024", "Parameter type mismatch"),
    MALFORMED_REQUEST("TA025", "Malformed request body"),
    PROCESSING_ERROR("TA026", "Processing operation failed"),
    PROCESSING_INTERRUPTED("TA027", "Processing was interrupted"),
    INTERNAL_ERROR("TA028", "Internal server error"),
    INVALID_REQUEST("TA029", "Invalid request parameters"),
    UNAUTHORIZED_ACCESS("TA030", "Unauthorized access to resource"),
    ENTITY_ARCHIVED("TA032", "Entity is archived and cannot be modified"),
    /**
     * TA999 is the catch-all and sits outside the TA001–TA032 range used by every other constant.
     */
    UNKNOWN_ERROR("TA999", "An unexpected error occurred");

    /**
     * Each constant's code is distinct across the shown list and follows the TA-plus-three-digits
     * pattern.
     */
    private final String code;
    private final String defaultMessage;
}
