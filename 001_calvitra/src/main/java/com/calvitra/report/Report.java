/*
 * Report.class anchors the lookup of report.properties by a path relative to this package; the
 * private constructor allows no instances.
 */
package com.calvitra.report;

/**
 * Anchor of the report resources in this package (report.properties: the download-name prefix
 * of each report type, key "&lt;reportType&gt;-filename-prefix").
 */
public final class Report {

    private Report() {
    }
}
