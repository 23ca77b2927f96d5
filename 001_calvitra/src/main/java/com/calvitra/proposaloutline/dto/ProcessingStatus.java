package com.calvitra.proposaloutline.dto;

/**
 * Status of proposal outline processing.
 */
public enum ProcessingStatus {
    PENDING,
    IN_PROGRESS,
    COMPLETED,
    FAILED;

    /**
     * Convert string to enum (case-insensitive).
     *
     * @param status status string from database
     * @return ProcessingStatus enum
     */
    public static ProcessingStatus fromString(String status) {
        if (status == null) {
            throw new IllegalArgumentException("Processing status cannot be null");
        }
        // Unknown names throw IllegalArgumentException from valueOf, just as null does;
        // "in_progress" maps to IN_PROGRESS.
        return ProcessingStatus.valueOf(status.toUpperCase());
    }

    /**
     * Convert enum to database string.
     */
    public String toDbString() {
        // This gives the exact constant name that valueOf expects, so fromString(toDbString())
        // returns the same value.
        return this.name();
    }
}
