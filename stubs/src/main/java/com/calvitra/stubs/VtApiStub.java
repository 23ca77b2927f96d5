/*
 * Decodes the base64 document, takes word/document.xml from the zip and cuts it by regex into
 * paragraphs of joined w:t text, dropping empty ones, so paragraphIndex counts only non-empty
 * paragraphs. Bad base64, or a zip with no such entry, answers 400; whitelisted words are removed
 * from the lowercased watch words before scanning. Each paragraph splits into sentences after ., !
 * or ? plus whitespace, and a wordless piece is skipped yet still uses up a sentenceIndex. A
 * sentence over the very-long cutoff (default 40) counts only as VERY_LONG_SENTENCE, else over 25
 * as LONG_SENTENCE.
 */
package com.calvitra.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the document scan service of the editors' scoring (VtApiService): POST
 * {prefix}/scan with {"documentName", "document" (base64 .docx), "longSentenceCutoff",
 * "veryLongSentenceCutoff", "whitelist", "watchwords" (JSON text {"words": [...]})} answers the
 * scan of the document's text: word, sentence and paragraph counts, Flesch reading ease and
 * Flesch-Kincaid grade, and the issues (LONG_SENTENCE, VERY_LONG_SENTENCE over the cutoffs;
 * WATCH_WORD for each watch word used that the whitelist does not name).
 */
final class VtApiStub {

    private static final Pattern PARAGRAPH = Pattern.compile("<w:p[ >].*?</w:p>|<w:p/>", Pattern.DOTALL);
    private static final Pattern TEXT = Pattern.compile("<w:t(?: [^>]*)?>(.*?)</w:t>", Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*");

    private VtApiStub() {
    }

    static void register(final HttpServer server, final String prefix) {
        server.createContext(prefix + "/scan", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                Http.json(exchange, 405, Map.of("error", "POST the document to scan"));
                return;
            }
            final JsonNode request = Http.JSON.readTree(Http.body(exchange));
            final List<String> paragraphs;
            try {
                paragraphs = paragraphs(Base64.getDecoder().decode(request.path("document").asText("")));
            } catch (IOException | IllegalArgumentException e) {
                Http.json(exchange, 400, Map.of("error", "document is not a .docx: " + e.getMessage()));
                return;
            }
            final Set<String> whitelist = new HashSet<>();
            request.path("whitelist").forEach(w -> whitelist.add(w.asText().toLowerCase(Locale.ROOT)));
            final Set<String> watchwords = new HashSet<>();
            if (request.hasNonNull("watchwords")) {
                Http.JSON.readTree(request.get("watchwords").asText()).path("words")
                        .forEach(w -> watchwords.add(w.asText().toLowerCase(Locale.ROOT)));
            }
            watchwords.removeAll(whitelist);
            Http.json(exchange, 200, scan(paragraphs, request.path("longSentenceCutoff").asInt(25),
                    request.path("veryLongSentenceCutoff").asInt(40), watchwords));
        });
    }

    /** The text of each non-empty paragraph of the .docx. */
    private static List<String> paragraphs(final byte[] docx) throws IOException {
        String xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("word/document.xml".equals(entry.getName())) {
                    xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (xml == null) {
            throw new IOException("no word/document.xml");
        }
        final List<String> paragraphs = new ArrayList<>();
        final Matcher p = PARAGRAPH.matcher(xml);
        while (p.find()) {
            final StringBuilder text = new StringBuilder();
            final Matcher t = TEXT.matcher(p.group());
            while (t.find()) {
                text.append(t.group(1));
            }
            final String plain = text.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&").trim();
            if (!plain.isEmpty()) {
                paragraphs.add(plain);
            }
        }
        return paragraphs;
    }

    private static Map<String, Object> scan(final List<String> paragraphs, final int longCutoff, final int veryLongCutoff,
                                            final Set<String> watchwords) {
        int words = 0;
        int sentences = 0;
        int syllables = 0;
        int longCount = 0;
        int veryLongCount = 0;
        int watchwordCount = 0;
        final List<Map<String, Object>> issues = new ArrayList<>();
        for (int pi = 0; pi < paragraphs.size(); pi++) {
            final String[] split = paragraphs.get(pi).split("(?<=[.!?])\\s+");
            for (int si = 0; si < split.length; si++) {
                final List<String> sentenceWords = new ArrayList<>();
                final Matcher w = WORD.matcher(split[si]);
                while (w.find()) {
                    sentenceWords.add(w.group());
                }
                if (sentenceWords.isEmpty()) {
                    continue;
                }
                sentences++;
                words += sentenceWords.size();
                for (String word : sentenceWords) {
                    syllables += syllables(word);
                    if (watchwords.contains(word.toLowerCase(Locale.ROOT))) {
                        watchwordCount++;
                        issues.add(issue("WATCH_WORD", pi, si, split[si], sentenceWords.size(), word));
                    }
                }
                if (sentenceWords.size() > veryLongCutoff) {
                    veryLongCount++;
                    issues.add(issue("VERY_LONG_SENTENCE", pi, si, split[si], sentenceWords.size(), null));
                } else if (sentenceWords.size() > longCutoff) {
                    longCount++;
                    issues.add(issue("LONG_SENTENCE", pi, si, split[si], sentenceWords.size(), null));
                }
            }
        }
        final double wordsPerSentence = sentences == 0 ? 0 : (double) words / sentences;
        final double syllablesPerWord = words == 0 ? 0 : (double) syllables / words;
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("scanId", UUID.randomUUID().toString());
        result.put("wordCount", words);
        result.put("sentenceCount", sentences);
        result.put("paragraphCount", paragraphs.size());
        result.put("averageSentenceLength", round(wordsPerSentence));
        result.put("fleschReadingEase", words == 0 ? 0 : round(206.835 - 1.015 * wordsPerSentence - 84.6 * syllablesPerWord));
        result.put("fleschKincaidGrade", words == 0 ? 0 : round(0.39 * wordsPerSentence + 11.8 * syllablesPerWord - 15.59));
        result.put("longSentenceCount", longCount);
        result.put("veryLongSentenceCount", veryLongCount);
        result.put("watchwordCount", watchwordCount);
        result.put("issues", issues);
        return result;
    }

    private static Map<String, Object> issue(final String type, final int paragraph, final int sentence, final String text,
                                             final int wordCount, final String word) {
        final Map<String, Object> issue = new LinkedHashMap<>();
        issue.put("type", type);
        issue.put("paragraphIndex", paragraph);
        issue.put("sentenceIndex", sentence);
        issue.put("text", text);
        issue.put("wordCount", wordCount);
        issue.put("word", word);
        return issue;
    }

    /** Vowel groups of the word, less a silent final e, at least one. */
    private static int syllables(final String word) {
        final String w = word.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        int count = 0;
        boolean vowel = false;
        for (char c : w.toCharArray()) {
            final boolean isVowel = "aeiouy".indexOf(c) >= 0;
            if (isVowel && !vowel) {
                count++;
            }
            vowel = isVowel;
        }
        if (w.endsWith("e") && !w.endsWith("le") && count > 1) {
            count--;
        }
        return Math.max(count, 1);
    }

    private static double round(final double value) {
        return Math.round(value * 100) / 100.0;
    }
}
