package com.calvitra.utils;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/** The document types the legacy upload accepts, told by file extension. */
public final class FileTypeUtils {

    public enum DocType {
        Word, PDF, Text
    }

    private FileTypeUtils() {
    }

    /** The type of the file name, or null when it is not supported. */
    public static DocType getDocType(final String fileName) {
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
}
