package com.calvitra.report.excel.impl.compare;

import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.terms.CompareTableContext;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.TableContext;
import com.calvitra.utils.FileTypeUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The comparison of an old and a new document, paragraph by paragraph. The paragraphs of both are
 * aligned on their longest common subsequence; between two aligned paragraphs, old paragraphs facing
 * new ones are CHANGED (pairwise, in order), the rest DELETED or ADDED. It is stored as JSON.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompareReport {

    /** The sheet the paragraphs of a document go to when no sheet name is given. */
    public static final String DEFAULT_SHEET = "Compare";

    /** A paragraph's text and its place in a table (null outside tables). */
    public record DocParagraph(String text, TableContext tableContext) {
    }

    /** How many paragraphs were compared on a sheet, and how many were added, deleted and changed. */
    @Data
    public static class SheetStatistics {
        private int compared;
        private int added;
        private int deleted;
        private int changed;
    }

    private String oldFilename;
    private String newFilename;
    private FileTypeUtils.DocType docType;
    private Map<String, List<ComparedParagraphInfo>> comparedParagraphInfos = new LinkedHashMap<>();
    private Map<String, AmendmentReportCriticalitySummary> criticalitySummary = new LinkedHashMap<>();
    private Map<String, SheetStatistics> statistics = new LinkedHashMap<>();

    @JsonIgnore
    private transient Function<NextgenDocument, List<DocParagraph>> paragraphReader;

    public CompareReport(final Function<NextgenDocument, List<DocParagraph>> paragraphReader) {
        this.paragraphReader = paragraphReader;
    }

    /**
     * Compares the two documents into the sheet named sheetName (blank: {@link #DEFAULT_SHEET}).
     * With includeUnchanged false only the differences are listed; the statistics count all.
     */
    public void generateCompareReportNextgen(final FileTypeUtils.DocType docType, final NextgenDocument oldDocument,
                                             final NextgenDocument newDocument, final String sheetName,
                                             final boolean includeUnchanged) {
        this.docType = docType;
        this.oldFilename = oldDocument.getName();
        this.newFilename = newDocument.getName();
        final String sheet = sheetName == null || sheetName.isBlank() ? DEFAULT_SHEET : sheetName;
        final List<DocParagraph> oldParagraphs = paragraphReader.apply(oldDocument);
        final List<DocParagraph> newParagraphs = paragraphReader.apply(newDocument);
        final SheetStatistics stats = new SheetStatistics();
        final List<ComparedParagraphInfo> infos = compare(oldParagraphs, newParagraphs, includeUnchanged, stats);
        final AmendmentReportCriticalitySummary summary = new AmendmentReportCriticalitySummary();
        infos.stream().filter(i -> i.getChangeType() != null).forEach(i -> summary.handleReportCriticality(null));
        comparedParagraphInfos.put(sheet, infos);
        criticalitySummary.put(sheet, summary);
        statistics.put(sheet, stats);
    }

    private static List<ComparedParagraphInfo> compare(final List<DocParagraph> a, final List<DocParagraph> b,
                                                       final boolean includeUnchanged, final SheetStatistics stats) {
        final int n = a.size();
        final int m = b.size();
        final int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = same(a.get(i), b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        final List<ComparedParagraphInfo> result = new ArrayList<>();
        final List<Integer> deleted = new ArrayList<>();
        final List<Integer> added = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && same(a.get(i), b.get(j))) {
                flush(a, b, deleted, added, result, stats);
                stats.compared++;
                if (includeUnchanged) {
                    result.add(info(null, a, i, b, j));
                }
                i++;
                j++;
            } else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                added.add(j++);
            } else {
                deleted.add(i++);
            }
        }
        flush(a, b, deleted, added, result, stats);
        return result;
    }

    /** Emits the pending run of deleted and added paragraphs: facing pairs as CHANGED, the rest as they are. */
    private static void flush(final List<DocParagraph> a, final List<DocParagraph> b, final List<Integer> deleted,
                              final List<Integer> added, final List<ComparedParagraphInfo> result, final SheetStatistics stats) {
        final int pairs = Math.min(deleted.size(), added.size());
        for (int k = 0; k < Math.max(deleted.size(), added.size()); k++) {
            stats.compared++;
            if (k < pairs) {
                stats.changed++;
                result.add(info(ComparedParagraphInfo.ChangeType.CHANGED, a, deleted.get(k), b, added.get(k)));
            } else if (k < deleted.size()) {
                stats.deleted++;
                result.add(info(ComparedParagraphInfo.ChangeType.DELETED, a, deleted.get(k), b, null));
            } else {
                stats.added++;
                result.add(info(ComparedParagraphInfo.ChangeType.ADDED, a, null, b, added.get(k)));
            }
        }
        deleted.clear();
        added.clear();
    }

    private static ComparedParagraphInfo info(final ComparedParagraphInfo.ChangeType type, final List<DocParagraph> a, final Integer i,
                                              final List<DocParagraph> b, final Integer j) {
        return ComparedParagraphInfo.builder()
                .changeType(type)
                .oldParagraphIndex(i)
                .newParagraphIndex(j)
                .oldText(i == null ? null : a.get(i).text())
                .newText(j == null ? null : b.get(j).text())
                .oldTableContext(i == null || a.get(i).tableContext() == null ? null : new CompareTableContext(a.get(i).tableContext()))
                .newTableContext(j == null || b.get(j).tableContext() == null ? null : new CompareTableContext(b.get(j).tableContext()))
                .build();
    }

    private static boolean same(final DocParagraph x, final DocParagraph y) {
        return Objects.equals(x.text(), y.text());
    }
}
