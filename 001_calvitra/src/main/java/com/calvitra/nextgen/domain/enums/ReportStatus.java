package com.calvitra.nextgen.domain.enums;

/** Review state of a report: made, being reviewed, review complete. */
public enum ReportStatus {
    CREATED, IN_PROGRESS, COMPLETE
}
