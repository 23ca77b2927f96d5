/*
 * Splits text into sentences and words and finds noun phrases, using regular expressions and a
 * stop-word list with no linguistic model. analyse calls sentences on each paragraph body, then
 * words and nounPhrases on each sentence, while numberingSymbol and isHeading classify whole
 * paragraphs. WORD and TOKEN share the same word form, so a token can be a content word only when
 * it is a whole word.
 */
package com.calvitra.gate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the document analysis: sentences, words and noun phrases. A noun phrase is a run
 * of one to four content words (letters, digits inside a word, hyphens, apostrophes) between stop
 * words, verbs of the closed list below and punctuation, with a word of three or more letters.
 */
public final class GATEAnalyserUtils {

    /**
     * A longer run of content words is cut into pieces of this size: six content words in a row
     * give one phrase of four words and one of two.
     */
    public static final int MAX_PHRASE_WORDS = 4;

    /**
     * Splits at whitespace after . ! or ? only when the next character is an uppercase letter or a
     * digit, optionally after a quote or opening bracket. "Submit it. Then check." gives two
     * sentences, while "e.g. the rule" stays one.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+(?=[\"'(\\[]?[\\p{Lu}\\p{N}])");
    /**
     * A word is a string of letters and digits, which may be joined by an apostrophe, a
     * typographic apostrophe or a hyphen: "don't" and "state-of-the-art" are one word each.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:['\u2019-][\\p{L}\\p{N}]+)*");
    /**
     * Like WORD, plus any single other non-space character, so each punctuation mark becomes its
     * own token and ends a phrase run.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+(?:['\u2019-][\\p{L}\\p{N}]+)*|[^\\s\\p{L}\\p{N}]");
    /**
     * Group 1 is the symbol: dotted numbers ("3.1", "2."), a letter with a dot or bracket ("a)"),
     * roman numerals closed by a bracket ("(iv)", "ii)") or a bracketed label ("(b)"). Whitespace
     * must follow, so a paragraph that is only "3.1" has no symbol, while a bare leading number as
     * in "12 items" gives "12".
     */
    private static final Pattern NUMBERING = Pattern.compile("^\\s*((?:\\d+\\.)*\\d+\\.?|[a-zA-Z][.)]|\\(?[ivxIVX]+\\)|\\([a-z0-9]+\\))\\s+");

    /**
     * Words that end a phrase run, compared in lower case; besides function words, the set holds
     * common verbs and adverbs.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "and", "or", "but", "nor", "if", "then", "else", "of", "to", "in", "on", "at", "by", "for", "with",
            "from", "into", "onto", "upon", "about", "above", "below", "over", "under", "between", "among", "through", "during",
            "before", "after", "within", "without", "against", "as", "per", "via", "than", "so", "such", "that", "this", "these",
            "those", "there", "here", "which", "who", "whom", "whose", "what", "when", "where", "why", "how", "all", "any", "each",
            "every", "both", "either", "neither", "some", "no", "not", "only", "also", "very", "more", "most", "less", "least",
            "other", "same", "own", "it", "its", "they", "them", "their", "we", "us", "our", "you", "your", "he", "him", "his",
            "she", "her", "i", "me", "my", "is", "are", "was", "were", "be", "been", "being", "am", "has", "have", "had", "having",
            "do", "does", "did", "doing", "will", "shall", "would", "should", "can", "could", "may", "might", "must",
            "provide", "provides", "provided", "providing", "include", "includes", "including", "included", "ensure", "ensures",
            "make", "makes", "made", "use", "uses", "used", "using", "get", "gets", "got", "take", "takes", "took", "give", "given",
            "see", "seen", "meet", "meets", "submit", "submits", "submitted", "describe", "describes", "described", "require",
            "requires", "required", "perform", "performs", "performed", "support", "supports", "well", "just", "yet", "still",
            "again", "further", "once", "therefore", "however", "thus", "hence", "whether", "while", "until", "because", "since");

    private GATEAnalyserUtils() {
    }

    /**
     * Doubles a trailing backslash of each value, so values used as ILIKE patterns do not end in
     * an escape character.
     */
    public static List<String> escapeEndingBackslash(final List<String> values) {
        // Only one backslash is added, at the end: C:\dir\ becomes C:\dir\\, while other values
        // pass unchanged and the order is kept.
        final List<String> escaped = new ArrayList<>(values.size());
        for (String v : values) {
            escaped.add(v.endsWith("\\") ? v + "\\" : v);
        }
        return escaped;
    }

    public static List<String> sentences(final String text) {
        final List<String> sentences = new ArrayList<>();
        // Blank pieces are dropped and each piece is trimmed, so empty or blank text gives an
        // empty list.
        for (String s : SENTENCE_END.split(text.trim())) {
            if (!s.isBlank()) {
                sentences.add(s.trim());
            }
        }
        return sentences;
    }

    public static List<String> words(final String text) {
        final List<String> words = new ArrayList<>();
        final Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(m.group());
        }
        return words;
    }

    /** The noun phrases of a sentence, in order, each as its words. */
    public static List<List<String>> nounPhrases(final String sentence) {
        final List<List<String>> phrases = new ArrayList<>();
        List<String> run = new ArrayList<>();
        final Matcher m = TOKEN.matcher(sentence);
        while (m.find()) {
            final String token = m.group();
            // A token is a content word when it is a whole word, not a stop word in any case, and
            // not all digits. Punctuation, "The" and "2024" therefore end the current run, while
            // "A4" stays in it.
            final boolean content = WORD.matcher(token).matches() && !STOP_WORDS.contains(token.toLowerCase(Locale.ROOT))
                    && !token.chars().allMatch(Character::isDigit);
            if (content) {
                run.add(token);
                if (run.size() == MAX_PHRASE_WORDS) {
                    addPhrase(phrases, run);
                    run = new ArrayList<>();
                }
            } else {
                // Any non-content token closes the run; addPhrase drops the run if it is empty or
                // has no long enough word.
                addPhrase(phrases, run);
                run = new ArrayList<>();
            }
        }
        // The run still open at the end of the sentence is added too.
        addPhrase(phrases, run);
        return phrases;
    }

    private static void addPhrase(final List<List<String>> phrases, final List<String> run) {
        // A run is kept only when one of its words has at least three letters: ["ID"] and ["A4"]
        // are dropped, ["ID", "card"] is kept. The kept phrase is an unmodifiable copy of the run.
        if (run.stream().anyMatch(w -> w.codePoints().filter(Character::isLetter).count() >= 3)) {
            phrases.add(List.copyOf(run));
        }
    }

    /** The numbering symbol opening the paragraph ("3.1", "a)"), or null. */
    public static String numberingSymbol(final String paragraph) {
        final Matcher m = NUMBERING.matcher(paragraph);
        return m.find() ? m.group(1) : null;
    }

    /** A short line without closing punctuation is taken for a heading. */
    public static boolean isHeading(final String paragraph) {
        final String t = paragraph.trim();
        // A heading has at most ten words and a last character outside .;:,!?, so "Scope of Work"
        // is one, while "Scope of Work." and a blank paragraph are not.
        return !t.isEmpty() && words(t).size() <= 10 && ".;:,!?".indexOf(t.charAt(t.length() - 1)) < 0;
    }
}
