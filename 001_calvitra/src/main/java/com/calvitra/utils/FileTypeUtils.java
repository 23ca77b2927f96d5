/*
 * Classifies file names by lower-cased extension: getDocType maps docx, pdf and txt to a DocType
 * and everything else to null, and the is... checks build on it. Excel files are recognised by a
 * separate extension list, so an .xlsx name passes isExcelFile but not isFileSupported.
 */
package com.calvitra.utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/** The document types the legacy upload accepts, told by file extension. */
public final class FileTypeUtils {

    /** Excel and HTML name stored nextgen documents; NotExcel selects every document but Excel ones. */
    public enum DocType {
        Word, PDF, Text, Excel, HTML, NotExcel
    }

    private FileTypeUtils() {
    }

    /** The type of the file name, or null when it is not supported. */
    public static DocType getDocType(final String fileName) {
        // Case is ignored through Locale.ROOT, so "REPORT.PDF" gives PDF; a name without an
        // extension yields an empty extension and thus null.
        return switch (FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT)) {
            case "docx" -> DocType.Word;
            case "pdf" -> DocType.PDF;
            case "txt" -> DocType.Text;
            default -> null;
        };
    }

    public static boolean isPdfFile(final String fileName) {
        return getDocType(fileName) == DocType.PDF;
    }

    public static boolean isFileSupported(final String fileName) {
        return getDocType(fileName) != null;
    }

    public static boolean isExcelFile(final String fileName) {
        // Checked against its own list rather than through getDocType, which has no Excel case.
        return List.of("xlsx", "xlsm", "xls").contains(FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT));
    }

    /** A Word 2007 (Office Open XML) document. */
    public static boolean isWord07File(final String fileName) {
        return getDocType(fileName) == DocType.Word;
    }

    /** The content type of an Excel file by its extension (macro-enabled, legacy or plain workbook). */
    public static String getExcelContentType(final String fileName) {
        return switch (FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT)) {
            case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "xls" -> "application/vnd.ms-excel";
            // Any other extension, such as csv, falls back to the plain workbook type.
            default -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        };
    }
}
