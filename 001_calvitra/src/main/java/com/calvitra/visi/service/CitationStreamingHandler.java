/*
 * handleChunk passes each chunk through the sanitizer, holds back a possibly unfinished marker in
 * pending, and hands the rest to emit. emit renumbers complete markers and appends its output to
 * sent. The numbers map and pending persist across chunks, so one handler serves one stream, fed
 * in order, with handleComplete last.
 */
package com.calvitra.visi.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streams a RAG answer while tracking its §n§ citations. A cited source id in 1..sourceCount is
 * numbered by first appearance (1, 2, ...), the numbering CitationService gives its citation
 * chunks, and written as §number§; ids of no source are dropped from the text. A marker split
 * across chunks is held back until it closes. On completion the consumer gets the text sent and
 * the cited source ids in order of first appearance.
 */
class CitationStreamingHandler {

    private static final Pattern CITATION = Pattern.compile("§\\s*(\\d+)\\s*§");
    private static final Pattern OPEN_TAIL = Pattern.compile("§\\s*\\d*\\s*$");

    private final int sourceCount;
    private final Consumer<String> chunkConsumer;
    private final BiConsumer<String, List<Integer>> completionConsumer;
    private final Consumer<Exception> errorConsumer;
    private final UnicodeStreamSanitizer sanitizer = new UnicodeStreamSanitizer();
    /**
     * Maps source id to display number in insertion order; its keys become the cited ids passed on
     * completion.
     */
    private final Map<Integer, Integer> numbers = new LinkedHashMap<>();
    private final StringBuilder sent = new StringBuilder();
    private String pending = "";

    CitationStreamingHandler(final int sourceCount, final Consumer<String> chunkConsumer,
                             final BiConsumer<String, List<Integer>> completionConsumer,
                             final Consumer<Exception> errorConsumer) {
        this.sourceCount = sourceCount;
        this.chunkConsumer = chunkConsumer;
        this.completionConsumer = completionConsumer;
        this.errorConsumer = errorConsumer;
    }

    void handleChunk(final String chunk) {
        // Example with sourceCount 5: chunk "see §5§ and §" keeps "§" pending and emits "see §1§
        // and "; a next chunk "5§." becomes "§5§." and emits "§1§.".
        String text = pending + sanitizer.sanitize(chunk);
        final Matcher complete = CITATION.matcher(text);
        int lastMarkerEnd = 0;
        while (complete.find()) {
            lastMarkerEnd = complete.end();
        }
        // The open tail is searched only after the last complete marker, so a closed marker at the
        // very end is never held back.
        final Matcher open = OPEN_TAIL.matcher(text).region(lastMarkerEnd, text.length());
        if (open.find()) {
            pending = text.substring(open.start());
            text = text.substring(0, open.start());
        } else {
            pending = "";
        }
        emit(text);
    }

    void handleComplete() {
        // Anything still pending, such as a trailing "§4", is emitted as is, since CITATION does
        // not match it.
        emit(pending + sanitizer.flush());
        pending = "";
        completionConsumer.accept(sent.toString(), new ArrayList<>(numbers.keySet()));
    }

    void handleError(final Exception error) {
        errorConsumer.accept(error);
    }

    private void emit(final String text) {
        final Matcher m = CITATION.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (m.find()) {
            // More than nine digits could overflow int, so such ids become -1 and are dropped like
            // any id outside 1..sourceCount.
            final int id = m.group(1).length() > 9 ? -1 : Integer.parseInt(m.group(1));
            final String replacement = id >= 1 && id <= sourceCount
                    ? "§" + numbers.computeIfAbsent(id, k -> numbers.size() + 1) + "§" : "";
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        // Empty output, e.g. from a chunk that was all pending, reaches neither sent nor the
        // consumer.
        if (!out.isEmpty()) {
            sent.append(out);
            chunkConsumer.accept(out.toString());
        }
    }
}
