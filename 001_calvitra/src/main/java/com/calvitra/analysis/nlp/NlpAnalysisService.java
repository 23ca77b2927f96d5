/*
 * Splits a short text into noun chunks in one left-to-right pass over regex words. chunkStart and
 * chunkEnd mark the open chunk. A word joins it only when whitespace alone separates them. A
 * function word, or any other character between words, closes the chunk, and the last open chunk
 * is added at the end. Offsets index the input text.
 */
package com.calvitra.analysis.nlp;

import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.nlp.model.NounChunkAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Noun-chunk analysis of short texts such as technical terms. A noun chunk is a maximal run of
 * content words: punctuation (brackets, commas, colons, quotes ...) and function words
 * (determiners, prepositions, conjunctions, pronouns, auxiliaries) end a chunk, so
 * "Cloud Hosting Services (AWS GovCloud)" gives "Cloud Hosting Services" and "AWS GovCloud".
 */
@Service
public class NlpAnalysisService {

    /**
     * A word starts with a letter or digit and may contain ' & . + # / - inside. It must end with
     * a letter, digit, "+" or "#", so "C++", "C#" and "don't" are single words, and "U.S." yields
     * "U.S".
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}](?:[\\p{L}\\p{N}'&.+#/-]*[\\p{L}\\p{N}+#])?");
    /**
     * Compared after lowercasing, so "The" and "THE" both close a chunk.
     */
    private static final Set<String> FUNCTION_WORDS = Set.of(
            "a", "an", "the", "this", "that", "these", "those", "each", "every", "any", "all", "some", "no",
            "of", "in", "on", "at", "to", "for", "from", "by", "with", "without", "within", "into", "onto", "over",
            "under", "between", "through", "across", "via", "per", "as", "about", "against", "during", "upon",
            "and", "or", "nor", "but", "if", "than", "then", "so", "yet", "while", "whether",
            "it", "its", "they", "their", "we", "our", "you", "your", "he", "she", "his", "her", "which", "who", "whom",
            "is", "are", "was", "were", "be", "been", "being", "has", "have", "had", "do", "does", "did",
            "shall", "must", "will", "would", "can", "could", "may", "might", "should", "not");

    public NlpAnalysisResult analyseText(String text) {
        List<NounChunkAnnotation> chunks = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        int chunkStart = -1;
        int chunkEnd = -1;
        while (m.find()) {
            // In "Cloud Hosting Services (AWS GovCloud)", the gap before "AWS" is " (", which is
            // not blank. The chunk "Cloud Hosting Services" at 0–22 is closed there, and "AWS
            // GovCloud" starts fresh.
            boolean joinsChunk = chunkStart >= 0 && text.substring(chunkEnd, m.start()).isBlank();
            if (!joinsChunk && chunkStart >= 0) {
                chunks.add(new NounChunkAnnotation(text.substring(chunkStart, chunkEnd), chunkStart, chunkEnd));
                chunkStart = -1;
            }
            // A function word closes any open chunk and never starts one; chunkEnd is left stale,
            // but it is only read while a chunk is open.
            if (FUNCTION_WORDS.contains(m.group().toLowerCase())) {
                if (chunkStart >= 0) {
                    chunks.add(new NounChunkAnnotation(text.substring(chunkStart, chunkEnd), chunkStart, chunkEnd));
                }
                chunkStart = -1;
                continue;
            }
            if (chunkStart < 0) {
                chunkStart = m.start();
            }
            chunkEnd = m.end();
        }
        // Flushes a chunk that runs to the end of the text.
        if (chunkStart >= 0) {
            chunks.add(new NounChunkAnnotation(text.substring(chunkStart, chunkEnd), chunkStart, chunkEnd));
        }
        return new NlpAnalysisResult(chunks);
    }
}
