/*
 * Groups noun phrases under their lower-cased text, in first-seen order. Each phrase sums its
 * occurrences and counts each exact spelling of the phrase and of each noun. Callers add stored
 * phrases with an id and a count, or phrases from a text with one occurrence and no id, then read
 * the list and pick display spellings by majority.
 */
package com.calvitra.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Noun phrases counted case-insensitively: each phrase keeps how often each spelling and each
 * spelling of its nouns occurred, and the ids of the stored phrases that share a noun.
 */
public class NounFrequencyList {

    /**
     * Keyed by the lower-cased phrase; insertion order is kept and is the order of
     * getNounPhraseList.
     */
    private final Map<String, NounFrequencyInfo> phrases = new LinkedHashMap<>();

    /** One noun phrase (all spellings of it). */
    public static class NounFrequencyInfo {
        public final String lowerNounPhrase;
        public int frequency;
        /** lower-case noun to the ids of the stored noun phrases it occurs in */
        public final Map<String, Collection<Integer>> nounToNounPhrase = new LinkedHashMap<>();
        /**
         * Each exact spelling of the phrase mapped to its summed occurrences.
         */
        private final Map<String, Integer> phraseCases = new LinkedHashMap<>();
        /**
         * Lower-case noun mapped to its exact spellings and their counts; the outer order is the
         * noun order of getNounsByMostPopularCase.
         */
        private final Map<String, Map<String, Integer>> nounCases = new LinkedHashMap<>();

        NounFrequencyInfo(final String lowerNounPhrase) {
            this.lowerNounPhrase = lowerNounPhrase;
        }

        /** The spelling of the phrase seen most often (the first seen on a tie). */
        public String getNounPhraseByMostPopularCase() {
            return mostPopular(phraseCases);
        }

        /** Each noun of the phrase in the spelling seen most often, in first-seen order. */
        public List<String> getNounsByMostPopularCase() {
            final List<String> nouns = new ArrayList<>();
            nounCases.values().forEach(cases -> nouns.add(mostPopular(cases)));
            return nouns;
        }

        private static String mostPopular(final Map<String, Integer> counts) {
            String best = null;
            // Starting below any count and replacing only on a strictly greater count keeps the
            // first-seen spelling on a tie. {"Army"=2, "ARMY"=2, "army"=1} gives "Army". An empty
            // map gives null.
            int bestCount = -1;
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                if (e.getValue() > bestCount) {
                    best = e.getKey();
                    bestCount = e.getValue();
                }
            }
            return best;
        }
    }

    /** Adds occurrences of a stored noun phrase (its id) and its nouns. */
    public void add(final int nounPhraseId, final String term, final List<String> nouns, final int occurrences) {
        final NounFrequencyInfo info = phrases.computeIfAbsent(term.toLowerCase(), NounFrequencyInfo::new);
        info.frequency += occurrences;
        info.phraseCases.merge(term, occurrences, Integer::sum);
        for (String noun : nouns) {
            final String lower = noun.toLowerCase();
            info.nounCases.computeIfAbsent(lower, k -> new LinkedHashMap<>()).merge(noun, occurrences, Integer::sum);
            // Every value is created here as a LinkedHashSet, so the cast holds and an id is kept
            // once per noun however often it is added.
            final Set<Integer> ids = (Set<Integer>) info.nounToNounPhrase.computeIfAbsent(lower, k -> new LinkedHashSet<>());
            // A negative id marks a phrase from a text; its nouns still get an entry, possibly
            // with an empty id set.
            if (nounPhraseId >= 0) {
                ids.add(nounPhraseId);
            }
        }
    }

    /** Adds one occurrence of a phrase found in a text (not stored yet). */
    public void add(final String term, final List<String> nouns) {
        add(-1, term, nouns, 1);
    }

    public List<NounFrequencyInfo> getNounPhraseList() {
        // A new list, so sorting it leaves the map's order alone; the info objects in it are
        // shared, not copied.
        return new ArrayList<>(phrases.values());
    }
}
