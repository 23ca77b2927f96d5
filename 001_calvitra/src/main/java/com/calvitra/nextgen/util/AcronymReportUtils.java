package com.calvitra.nextgen.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;
import com.calvitra.nextgen.domain.enums.AcronymAnnotatedDocReportFilter;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers for filtering, merging and linking acronym reports.
 */
@Slf4j
public class AcronymReportUtils {

    /**
     * Blocks instantiation, including through reflection.
     */
    private AcronymReportUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Filters a list of acronyms based on the provided filters.
     * Uses OR logic - an acronym matches if it matches ANY of the filters.
     *
     * @param acronyms the list of acronyms to filter
     * @param filters  the list of filters to apply
     * @return the filtered list of acronyms
     */
    public static List<AcronymTableRow> filterAcronyms(List<AcronymTableRow> acronyms, List<AcronymAnnotatedDocReportFilter> filters) {
        // A null acronym list is returned as null, and no filters returns the input unchanged.
        // Otherwise the result from toList() is unmodifiable.
        if (acronyms == null || filters == null || filters.isEmpty()) {
            return acronyms;
        }

        return acronyms.stream()
                .filter(acronym -> matchesAnyFilter(acronym, filters))
                .toList();
    }

    /**
     * Checks if an acronym matches any of the provided filters.
     *
     * @param acronym the acronym to check
     * @param filters the filters to match against
     * @return true if the acronym matches any filter, false otherwise
     */
    private static boolean matchesAnyFilter(AcronymTableRow acronym, List<AcronymAnnotatedDocReportFilter> filters) {
        for (AcronymAnnotatedDocReportFilter filter : filters) {
            if (matchesFilter(acronym, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an acronym matches a specific filter.
     *
     * @param acronym the acronym to check
     * @param filter  the filter to match against
     * @return true if the acronym matches the filter, false otherwise
     */
    private static boolean matchesFilter(AcronymTableRow acronym, AcronymAnnotatedDocReportFilter filter) {
        // Rows with no status never match any filter.
        String status = acronym.getStatus();
        if (status == null) {
            return false;
        }

        // Status strings are compared exactly and case-sensitively. DEFINED accepts either the
        // check mark or "Defined". The switch has no default, so a new filter constant will not
        // compile until it is handled here.
        return switch (filter) {
            case DEFINED -> "✔".equals(status) || "Defined".equals(status);
            case NOT_DEFINED -> "Not defined".equals(status);
            case USED_BEFORE -> "Used before definition".equals(status);
            case REPEATED -> "Repeated definition".equals(status);
            case CONFLICTING -> "Conflicting definitions".equals(status);
        };
    }

    /**
     * Returns null when the proxy call throws NumberFormatException, so callers must handle null.
     * Other exceptions propagate.
     */
    public static File getDocumentFile(int nextgenDocumentId) {
        File docFile = null;

        try {
            docFile = FileSystemUtils.proxy(nextgenDocumentId);
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
        }
        return docFile;
    }

    /**
     * mkdir creates only the last directory level, and its result is ignored. A file of the same
     * name in the reports directory is overwritten. Only the download name is URL-encoded; the
     * stored file name is appended as it is.
     */
    public static String getAnnotatedDocPath(NextgenDocument nextgenDocument, File annotatedDocx, String reportsPath) throws IOException {
        // create reports directory if it doesn't exist
        if (!new File(reportsPath).exists()) {
            new File(reportsPath).mkdir();
        }
        Files.move(
                annotatedDocx.toPath(),
                new File(reportsPath + File.separator + annotatedDocx.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Only the last extension is stripped: "Spec.v2.docx" becomes "Spec.v2 Annotated
        // Document.docx".
        String downloadFilename = FilenameUtils.removeExtension(nextgenDocument.getName()) + " Annotated Document.docx";
        return "/report?filename=" + annotatedDocx.getName() + "&downloadFilename=" +
                URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

    /**
     * Merges acronym reports: for each acronym of the new report, the matching existing acronym
     * (same Name + Paragraph Index + Location + Paragraph Text Hash) is kept, otherwise the new
     * acronym is used. Existing acronyms not present in the new report are dropped.
     *
     * @param existingReport The existing acronym report (source of already stored acronyms)
     * @param newReport      The new acronym report (determines which acronyms are in the result)
     * @return Merged list of acronyms, one per acronym of the new report
     */
    public static List<AcronymTableRow> mergeAcronymReports(AcronymReport existingReport, AcronymReport newReport) {
        // A null new list gives an empty result. The existing report's acronym list must be
        // non-null, since it is streamed without a check.
        if (newReport.getAcronyms() == null) {
            return Collections.emptyList();
        }

        // Create a map of existing acronyms using the composite key
        Map<String, AcronymTableRow> existingAcronymsMap = existingReport.getAcronyms().stream()
                .collect(Collectors.toMap(
                        AcronymReportUtils::createAcronymKey,
                        Function.identity(),
                        (existing, replacement) -> existing // In case of duplicates, keep existing
                ));

        List<AcronymTableRow> mergedAcronyms = new ArrayList<>();

        // Result size and order follow the new report; existing rows only replace matching new
        // rows.
        for (AcronymTableRow newAcronym : newReport.getAcronyms()) {
            String key = createAcronymKey(newAcronym);
            AcronymTableRow existingAcronym = existingAcronymsMap.get(key);

            // Prefer the existing acronym, fall back to the new one
            mergedAcronyms.add(Objects.requireNonNullElse(existingAcronym, newAcronym));
        }

        return mergedAcronyms;
    }

    /**
     * Creates a unique key for an acronym based on Name + Paragraph Index + Location + Paragraph Text Hash
     */
    private static String createAcronymKey(AcronymTableRow acronym) {
        // Null parts become empty strings. For example, name "API", index 3, null location and
        // empty paragraph give "API_3__".
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(acronym.getName() != null ? acronym.getName() : "");
        keyBuilder.append("_");
        keyBuilder.append(acronym.getParagraphIndex() != null ? acronym.getParagraphIndex() : "");
        keyBuilder.append("_");
        keyBuilder.append(acronym.getLocation() != null ? acronym.getLocation() : "");
        keyBuilder.append("_");

        // Include paragraph text hash to handle duplicate paragraph indexes
        if (acronym.getParagraph() != null && !acronym.getParagraph().isEmpty()) {
            // String.hashCode is the same across runs, so keys from stored and fresh reports
            // compare. Different paragraphs can still share a hash.
            keyBuilder.append(acronym.getParagraph().hashCode());
        }

        return keyBuilder.toString();
    }

    /**
     * Each summary is set only when its column is non-null and parses. A parse failure is logged,
     * that field is left as it was, and the other summary is still tried.
     */
    public static void setSummaryFields(NextgenAcronymReportSummary summary, org.jooq.Record record, ObjectMapper objectMapper) {
        String statusSummaryJson = record.get("statusSummaryJson", String.class);
        if (statusSummaryJson != null) {
            try {
                summary.setStatusSummary(objectMapper.readValue(statusSummaryJson, AcronymReportStatusSummary.class));
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.error("Error deserializing statusSummaryJson: {}", e.getMessage());
            }
        }
        String criticalitySummaryJson = record.get("criticalitySummaryJson", String.class);
        if (criticalitySummaryJson != null) {
            try {
                summary.setCriticalitySummary(objectMapper.readValue(criticalitySummaryJson, AcronymReportCriticalitySummary.class));
            } catch (Exception e) {
                log.error("Error deserializing criticalitySummaryJson: {}", e.getMessage());
            }
        }
    }
}
