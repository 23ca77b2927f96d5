/*
 * Chooses a charset name for CSV text, with UTF-8 as the alternative to windows-1252. A string is
 * judged by whether windows-1252 can encode it. A file is judged by its bytes, and UTF-8 is chosen
 * only for a byte order mark or valid non-ASCII UTF-8.
 */
package com.calvitra.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The character encoding CSV text is written or read in: windows-1252 where it serves, else UTF-8. */
public final class CSVUtils {

    static final String WINDOWS_1252 = "windows-1252";

    private CSVUtils() {
    }

    /** windows-1252 when every character of the text has a windows-1252 byte, else UTF-8. */
    public static String determineEncoding(final String content) {
        // For example "café" gives windows-1252, while text with CJK characters gives UTF-8.
        return Charset.forName(WINDOWS_1252).newEncoder().canEncode(content) ? WINDOWS_1252 : StandardCharsets.UTF_8.name();
    }

    /**
     * UTF-8 when the file starts with the UTF-8 byte order mark or its bytes are UTF-8 with some
     * non-ASCII character; otherwise windows-1252.
     */
    public static String determineEncoding(final File file) throws IOException {
        final byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
            return StandardCharsets.UTF_8.name();
        }
        boolean nonAscii = false;
        for (byte b : bytes) {
            // Java bytes are signed, so any byte from 0x80 up is negative; pure ASCII reads the
            // same in both charsets, and an empty file also gives windows-1252.
            nonAscii |= b < 0;
        }
        if (!nonAscii) {
            return WINDOWS_1252;
        }
        try {
            // Decoding is strict, so a byte sequence that is not valid UTF-8, such as a lone 0xE9,
            // makes the decode throw and selects windows-1252.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return StandardCharsets.UTF_8.name();
        } catch (CharacterCodingException e) {
            return WINDOWS_1252;
        }
    }
}
