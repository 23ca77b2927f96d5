package com.calvitra.technicalalignment.nlp;

import com.calvitra.analysis.nlp.NlpAnalysisService;
import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.nlp.model.NounChunkAnnotation;
import com.calvitra.analysis.text.TextSanitizer;
import com.calvitra.technicalalignment.dto.SynonymDto;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GateTermEnricher {

    private final TextSanitizer textSanitizer;
    private final NlpAnalysisService nlpAnalysisService;

    /**
     * Entries are lowercase because they are matched against lowercased words in addBiWords.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "and", "or", "&", ",",
            "to", "of", "by", "for", "as"  // optional: other junk-prone connectors
    );


    public GateTermEnricher(TextSanitizer textSanitizer,
                            NlpAnalysisService nlpAnalysisService) {
        this.textSanitizer = textSanitizer;
        this.nlpAnalysisService = nlpAnalysisService;
    }

    /**
     * Add noun phrases of the technical terms to their noun phrase lists.
     * But only if they are not equal to the technical terms themselves, and
     * single-word noun phrases only if they appear inside brackets in the technical term.
     *
     * @param termsWithSynonyms the terms to enrich
     */
    public void addNounPhrases(List<TermWithSynonymsDto> termsWithSynonyms) {
        // Each DTO's noun phrase list is mutated in place and appended to, with no duplicate
        // check.
        for (TermWithSynonymsDto termWithSynonyms : termsWithSynonyms) {
            String term = termWithSynonyms.getTerm();
            List<String> nounPhrases = getNounPhrases(term);
            nounPhrases.forEach(nounPhrase -> {
                if (!nounPhrase.equalsIgnoreCase(term)) {
                    // A phrase counts as multi-word when splitting on single spaces gives more
                    // than one part.
                    if (nounPhrase.split(" ").length > 1) {
                        termWithSynonyms.getNounPhrases().add(nounPhrase);
                    } else if (term.matches(".*?\\(" + Pattern.quote(nounPhrase) + "\\).*?")) {
                        termWithSynonyms.getNounPhrases().add(nounPhrase);
                    } else {
                        log.info("Skipping NounPhrase '{}' \u2014 single word not inside brackets in term '{}'", nounPhrase, term);
                    }
                }
            });
        }
    }

    /**
     * Enrich the given terms with additional BiWords extracted from the original term,
     * excluding duplicates of the original term, its noun phrases or its synonyms.
     * The bi-word must not contain any of the STOP_WORDS.
     *
     * @param termsWithSynonyms the terms to enrich
     */
    public void addBiWords(List<TermWithSynonymsDto> termsWithSynonyms) {
        for (TermWithSynonymsDto termWithSynonyms : termsWithSynonyms) {
            String term = termWithSynonyms.getTerm();
            // Runs of whitespace and commas separate words, e.g. "Data, Storage Unit" gives data,
            // storage, unit, and from those "data storage" and "storage unit".
            String[] words = term.toLowerCase().split("[\\s,]+");
            ArrayList<String> biwords = new ArrayList<>();

            // Only adjacent pairs are formed, and a pair is dropped if either word is a stop word,
            // so "proof of concept" yields none.
            for (int i = 0; i < words.length - 1; i++) {
                String firstWord = words[i].trim();
                String secondWord = words[i + 1].trim();
                // A term with leading whitespace splits into an empty first token, which this
                // check skips.
                if (!firstWord.isEmpty() &&
                        !secondWord.isEmpty() &&
                        !STOP_WORDS.contains(firstWord) &&
                        !STOP_WORDS.contains(secondWord)) {
                    String biWord = firstWord + " " + secondWord;
                    // Noun phrases are excluded only if addNounPhrases ran first. Repeated pairs
                    // within one term are not deduplicated.
                    if (!term.equalsIgnoreCase(biWord) &&
                            (!termWithSynonyms.getNounPhrases().stream().anyMatch(biWord::equalsIgnoreCase)) &&
                            (!termWithSynonyms.getSynonyms().stream().map(SynonymDto::getSynonym).map(String::toLowerCase).anyMatch(biWord::equalsIgnoreCase))
                    ) {
                        biwords.add(biWord);
                    }
                }
            }
            // Appends rather than replaces, so a second call adds the same bi-words again.
            termWithSynonyms.getBiWords().addAll(biwords);
        }
    }

    private List<String> getNounPhrases(String term) {
        // use the NLP analysis service to get noun phrases for the given technical term
        Optional<String> sanitized = textSanitizer.sanitizeAndValidate(term);
        if (sanitized.isPresent()) {
            String text = sanitized.get().trim();
            // Single-word terms, and terms the sanitizer rejects, never reach the NLP service and
            // yield an empty list.
            if (text.split(" ").length > 1) {
                NlpAnalysisResult nlpAnalysisResult = nlpAnalysisService.analyseText(text);
                List<String> nounPhrases = nlpAnalysisResult.getNounChunks()
                        .stream().map(NounChunkAnnotation::getText).toList();
                log.info("Noun chunks for '{}': {}", text, nounPhrases);
                return nounPhrases;
            }
        }
        return Collections.emptyList();
    }
}
