/*
 * Extracts acronyms from a list of paragraphs and keeps them in this instance until the next
 * extraction. A regex finds candidate words, and a count of capital letters throws out words with
 * fewer than two. The static definition method then looks for long-form words around the match.
 * Results are merged per acronym: the occurrence count grows, the first definition and first
 * paragraph are kept, and keys stay in natural String order for getAcronyms. Since state is
 * replaced on each call, AcronymService can reuse one instance per paragraph.
 */
package com.calvitra.acronym;

import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.report.TermListManager;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.utils.FileTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Finds the acronyms of an analysed folder document: words of two or more capitals (small letters,
 * digits and "&amp;" allowed inside, as in "DoD", a plural "s" after), how often each occurs, the
 * paragraph it first occurs in and its definition where the text spells it out, as "Long Form
 * Words (LFW)" or "LFW (Long Form Words)". One extractor per report (prototype bean): it keeps
 * what it found.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AcronymExtractor {

    /**
     * The group needs at least two characters, starting with a capital and ending with a capital
     * or digit, so a trailing plural "s" falls outside it. "LFWs" gives group "LFW", and single
     * letters never match. The lookarounds stop matches inside longer words or numbers.
     */
    private static final Pattern ACRONYM = Pattern.compile("(?<![\\p{L}\\p{N}])([A-Z][A-Za-z0-9&]*[A-Z0-9])s?(?![\\p{L}\\p{N}])");

    /** An acronym found: its definition (null when not spelt out), occurrences and first paragraph index. */
    public record Acronym(String acronym, String definition, int occurrences, int firstParagraph) {
    }

    /**
     * A TreeMap keeps keys in String order, so capitals sort before small letters at the same
     * position.
     */
    private final Map<String, Acronym> found = new TreeMap<>();

    public void extractAcronyms(final Integer folderId, final Integer docId, final TermListManager manager) throws Exception {
        final String docRef = new DocumentStore().getDocument(docId).getName();
        // Resolves the document name through DocumentStore and derives its type from that name.
        // TermListManager then supplies the paragraphs, and the list overload does the extraction.
        extractAcronyms(manager.getDocumentParagraphs(FileTypeUtils.getDocType(docRef),
                DocumentAnalysisLoader.getFile(folderId, docRef), folderId, docRef));
    }

    /** Finds the acronyms of the paragraphs (in place of what was found before). */
    public void extractAcronyms(final List<ParagraphInfo> paragraphs) {
        // Clearing first means a reused instance never mixes documents or paragraphs.
        found.clear();
        for (ParagraphInfo paragraph : paragraphs) {
            final Matcher matcher = ACRONYM.matcher(paragraph.getText());
            while (matcher.find()) {
                final String acronym = matcher.group(1);
                // The regex also admits words like "Ab1", which has one capital; this count drops
                // them.
                if (acronym.chars().filter(Character::isUpperCase).count() < 2) {
                    continue;
                }
                final String definition = definition(paragraph.getText(), acronym, matcher.start(), matcher.end());
                // Hits arrive in paragraph order, so the entry made first keeps its paragraph.
                // Later hits add one occurrence each and fill the definition only if none was
                // found yet.
                found.merge(acronym, new Acronym(acronym, definition, 1, paragraph.paragraphIndex), (old, hit) ->
                        new Acronym(acronym, old.definition() != null ? old.definition() : definition, old.occurrences() + 1, old.firstParagraph()));
            }
        }
    }

    /** The acronyms found, in alphabetical order. */
    public List<Acronym> getAcronyms() {
        return new ArrayList<>(found.values());
    }

    /** The words whose initials spell the acronym, just before "(ACR)" or inside "ACR (…)"; else null. */
    static String definition(final String text, final String acronym, final int start, final int end) {
        // Digits and "&" give no initials: "R&D" is compared as "RD", and "DoD" as "DoD", which
        // "Department of Defense" matches ignoring case.
        final String letters = acronym.replaceAll("[^A-Za-z]", "");
        if (start > 0 && text.charAt(start - 1) == '(') {
            // For "Long Form Words (LFW)" the three words before "(" are taken as the candidate
            // definition, as "LFW" has three letters.
            final String[] before = text.substring(0, start - 1).trim().split("\\s+");
            if (before.length >= letters.length()) {
                final String[] words = Arrays.copyOfRange(before, before.length - letters.length(), before.length);
                if (initials(words).equalsIgnoreCase(letters)) {
                    return String.join(" ", words);
                }
            }
        }
        final String after = text.substring(end).trim();
        // This handles the form "LFW (Long Form Words)": the text between the first "(" and ")"
        // after the match is taken whole when its initials spell the letters.
        if (after.startsWith("(") && after.indexOf(')') > 0) {
            final String inside = after.substring(1, after.indexOf(')')).trim();
            if (initials(inside.split("\\s+")).equalsIgnoreCase(letters)) {
                return inside;
            }
        }
        return null;
    }

    /**
     * Empty strings from splitting add no letter, so blank text before a bracket cannot supply a
     * definition.
     */
    private static String initials(final String[] words) {
        final StringBuilder initials = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                initials.append(word.charAt(0));
            }
        }
        return initials.toString();
    }
}
