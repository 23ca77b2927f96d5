/*
 * Every search method builds a list of Source paragraphs: legacy ones through the subclass's
 * loadParagraphs, nextgen ones from the paragraph repository. It then hands that list and its
 * display options to the shared find, which matches terms, splits into sentences if asked, wraps
 * matches in a coloured element inside HTML-escaped text and makes ParagraphInfo rows. The other
 * public methods read a legacy document's stored analysis JSON through analysis, or its paragraph
 * stats rows. No instance state is kept; repositories are fetched from the Spring context on each
 * call, and only the ObjectMapper and the sentence pattern are shared statics.
 */
package com.calvitra.terms;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.parse.parsers.ParagraphAnalysisJsonEventParser;
import com.calvitra.report.DocHeadingMap;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.XMLUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the paragraphs of an analysed document that hold chosen terms and marks the terms in
 * them; also gives the document's headings, numbering symbols and readability hits. Subclasses
 * say where a legacy document's paragraphs are stored (paragraph rows or spreadsheet cells).
 */
public abstract class TermInstanceHelper {

    /**
     * This is shared by all calls; readTree on an ObjectMapper that is never reconfigured can be
     * used from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Splits at the whitespace after '.', '!' or '?', keeping the mark on the sentence, so "Hi.
     * Go!" gives "Hi." and "Go!"; "e.g. x" splits as well.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");

    /** A paragraph of the document and the name it is shown under (null for none). */
    protected record Source(Paragraph paragraph, String name) {
    }

    /** The legacy folder document's paragraphs in document order. */
    protected abstract List<Source> loadParagraphs(int folderId, String docRef) throws IOException;

    public List<ParagraphInfo> getTermInstances(final String xmlElementName, final int folderId, final String docRef, final List<String> selectedTerms,
                                                final boolean includeAllParagraphs, final boolean highlightAllTerms, final boolean parseByParagraph,
                                                final boolean splitBySearchTerm, final boolean useMultipleColours, final int limit,
                                                final boolean displayRefsInContent, final List<String> ignoreList) throws IOException {
        // The limit is passed through, so zero or less returns every match.
        return find(loadParagraphs(folderId, docRef), xmlElementName, selectedTerms, includeAllParagraphs, highlightAllTerms, parseByParagraph,
                splitBySearchTerm, useMultipleColours, limit, displayRefsInContent, ignoreList);
    }

    /** As above, for the paragraphs whose index lies from fromParaIndex to toParaIndex (both included). */
    public List<ParagraphInfo> getTermInstances(final String xmlElementName, final int folderId, final String docRef, final List<String> selectedTerms,
                                                final boolean includeAllParagraphs, final boolean highlightAllTerms, final boolean parseByParagraph,
                                                final boolean splitBySearchTerm, final boolean useMultipleColours, final int fromParaIndex,
                                                final int toParaIndex, final boolean displayRefsInContent, final List<String> ignoreList) throws IOException {
        // Filters on the paragraph's own index, not its list position, so gaps in the indices are
        // harmless; a reversed range gives an empty result.
        final List<Source> range = loadParagraphs(folderId, docRef).stream()
                .filter(s -> s.paragraph().getIndex() >= fromParaIndex && s.paragraph().getIndex() <= toParaIndex).toList();
        // Limit 0 applies because the index range already bounds the output.
        return find(range, xmlElementName, selectedTerms, includeAllParagraphs, highlightAllTerms, parseByParagraph, splitBySearchTerm,
                useMultipleColours, 0, displayRefsInContent, ignoreList);
    }

    /** Every paragraph of the nextgen document, unmarked. */
    public List<ParagraphInfo> getTermInstances(final NextgenDocument nextgenDocument) throws IOException {
        // With no terms and includeAllParagraphs, each paragraph gives one whole, unmarked entry,
        // still HTML-escaped, and a null element name falls back to "span" in find.
        return find(nextgenParagraphs(nextgenDocument.getId()), null, List.of(), true, false, true, false, false, 0, false, List.of());
    }

    /** The paragraphs of the shredding report's document with the report's terms marked. */
    public List<ParagraphInfo> getShreddingTermInstances(final NextgenTermInstanceParams params) throws IOException {
        return find(nextgenParagraphs(params.getShreddingReport().getNextgenDocumentId()), params.getXmlElementName(), params.getAllMatchingTerms(),
                params.isIncludeAllParagraphs(), params.isHighlightAllTerms(), params.isParseByParagraph(), params.isSplitBySearchTerm(),
                params.isUseMultipleColours(), params.getLimit(), params.isDisplayRefsInContent(), params.getIgnoreList());
    }

    /**
     * The paragraphs whose stored readability counts are above zero for any of the metrics (such
     * as "longSentences"); the metrics found are the paragraph's terms.
     */
    public List<ParagraphInfo> getPlainLanguageInstances(final List<String> metrics, final int folderId, final String docRef, final String languageDetected)
            throws IOException {
        final DocumentRepository documents = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
        final int docId = documents.getDocIdForFolderIdAndDocRef(folderId, docRef);
        final List<ParagraphInfo> found = new ArrayList<>();
        try (Stream<String> rows = ApplicationContextUtils.getApplicationContext().getBean(ParagraphRepository.class).streamParagraphsStatsByDocumentId(docId)) {
            // The cast lets a for-each loop run over the stream's single-use iterator.
            for (String row : (Iterable<String>) rows::iterator) {
                final JsonNode node = MAPPER.readTree(row);
                final JsonNode stats = node.path("stats");
                // path and asInt(0) read a missing metric as 0, so unknown names never match;
                // stats {"longSentences":2} with metrics [longSentences, passive] gives only
                // longSentences.
                final List<String> hits = metrics.stream().filter(m -> stats.path(m).asInt(0) > 0).toList();
                if (!hits.isEmpty()) {
                    // Both a JSON null and a missing pageNumber give "", because path returns a
                    // missing node whose text is empty.
                    final ParagraphInfo info = new ParagraphInfo(node.path("text").asText(), node.path("index").asInt(), hits, null,
                            node.path("pageNumber").isNull() ? "" : node.path("pageNumber").asText());
                    // Only a JSON null gives null here; a missing sectionNumber gives "".
                    info.sectionNumber = node.path("sectionNumber").isNull() ? null : node.path("sectionNumber").asText();
                    found.add(info);
                }
            }
        }
        return found;
    }

    /**
     * The document's headings (from its analysis) as level-1 headings, each with the paragraph it
     * opens, the number of paragraphs up to the next heading and their words.
     */
    public DocHeadingMap getDocumentHeadings(final int folderId, final String docRef, final DocHeadingMap docHeadingMap) throws IOException {
        final DocumentAnalysis analysis = analysis(folderId, docRef);
        // Without headings or paragraphs the caller's map comes back unchanged.
        if (analysis.getHeadings() == null || analysis.getHeadings().getHeading() == null || analysis.getParagraph() == null) {
            return docHeadingMap;
        }
        final List<String> headings = analysis.getHeadings().getHeading();
        final List<Paragraph> paragraphs = analysis.getParagraph();
        for (int i = 0; i < paragraphs.size(); i++) {
            // Headings are matched by exact text, so any paragraph whose text equals a heading
            // opens a section.
            if (!headings.contains(paragraphs.get(i).getText())) {
                continue;
            }
            int size = 0;
            int words = 0;
            // Counts the paragraphs up to the next heading or the end; headings at list positions
            // 0 and 3 give the first a size of 2.
            for (int j = i + 1; j < paragraphs.size() && !headings.contains(paragraphs.get(j).getText()); j++) {
                size++;
                words += paragraphs.get(j).getWordCount();
            }
            // Every heading is added at level 1 under its paragraph's own index, not its list
            // position.
            docHeadingMap.addHeading(paragraphs.get(i).getText(), 1, paragraphs.get(i).getIndex(), size, words);
        }
        return docHeadingMap;
    }

    /** The document's numbering symbols by their position ("0", "1", …) in its analysis. */
    public Map<String, String> getMapOfSymbols(final int folderId, final String docRef) throws ParserConfigurationException {
        // The LinkedHashMap keeps the symbols in analysis order, under keys "0", "1" and so on.
        final Map<String, String> symbols = new LinkedHashMap<>();
        try {
            final DocumentAnalysis analysis = analysis(folderId, docRef);
            if (analysis.getNumSymbols() != null && analysis.getNumSymbols().getSymbol() != null) {
                final List<String> list = analysis.getNumSymbols().getSymbol();
                for (int i = 0; i < list.size(); i++) {
                    symbols.put(String.valueOf(i), list.get(i));
                }
            }
        } catch (IOException e) {
            // Load and parse failures are rethrown unchecked, so only ParserConfigurationException
            // is declared.
            throw new UncheckedIOException(e);
        }
        return symbols;
    }

    /**
     * The texts of the headings above the paragraph: for each level, the last heading opened at or
     * before the paragraph, outermost first.
     */
    public List<String> getParagraphHeadingInfo(final NodeList headings, final Map<String, String> symbols, final int paragraphIndex) {
        // Maps each level to the text of the latest heading seen at that level.
        final Map<Integer, String> path = new HashMap<>();
        for (int i = 0; i < headings.getLength(); i++) {
            final Element heading = (Element) headings.item(i);
            // Each heading needs numeric paragraph and level attributes, or parseInt throws. The
            // loop expects headings in paragraph order and stops at the first heading past the
            // paragraph.
            if (Integer.parseInt(heading.getAttribute("paragraph")) > paragraphIndex) {
                break;
            }
            final int level = Integer.parseInt(heading.getAttribute(TermListManager.LEVEL));
            // A new heading closes deeper levels: after levels 1, 2 and 3, a new level-2 heading
            // drops level 3.
            path.keySet().removeIf(l -> l > level);
            path.put(level, XMLUtils.getCDataText(heading.getFirstChild()));
        }
        // Sorting by level puts the outermost heading first; skipped levels leave no gap, so
        // levels 1 and 3 give two texts.
        return path.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** A "DocumentInfo" element of the document: attributes Name, Type, Pages and Paragraphs. */
    public Element getDocumentInfo(final int folderId, final String docRef) throws Exception {
        final DocumentAnalysis analysis = analysis(folderId, docRef);
        // The element belongs to a new, separate DOM document, so a caller must import it before
        // adding it to another document.
        final Element info = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("DocumentInfo");
        info.setAttribute("Name", docRef);
        // Type and Pages are left out when the analysis has no document info, while Paragraphs is
        // always set, to 0 when there are none.
        if (analysis.getDocumentInfo() != null) {
            info.setAttribute("Type", String.valueOf(analysis.getDocumentInfo().getDocType()));
            info.setAttribute("Pages", String.valueOf(analysis.getDocumentInfo().getPageCount()));
        }
        info.setAttribute("Paragraphs", String.valueOf(analysis.getParagraph() == null ? 0 : analysis.getParagraph().size()));
        return info;
    }

    /**
     * Loads the stored analysis text and parses it from its UTF-8 bytes; load or parse errors
     * propagate to the caller.
     */
    protected static DocumentAnalysis analysis(final int folderId, final String docRef) throws IOException {
        final DocumentAnalysisLoader.File file = DocumentAnalysisLoader.getFile(folderId, docRef);
        return DocumentAnalysisJsonEventParser.parse(new ByteArrayInputStream(file.getContent().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each row is a JSON text that may yield several paragraphs, which are appended in stream
     * order.
     */
    protected static List<Paragraph> parse(final Stream<String> rows) throws IOException {
        final List<Paragraph> paragraphs = new ArrayList<>();
        // try (rows) closes the caller's stream, also when a row fails to parse.
        try (rows) {
            for (String row : (Iterable<String>) rows::iterator) {
                paragraphs.addAll(ParagraphAnalysisJsonEventParser.parse(new ByteArrayInputStream(row.getBytes(StandardCharsets.UTF_8))));
            }
        }
        return paragraphs;
    }

    /**
     * Nextgen paragraphs carry no name, so references shown in the content fall back to index plus
     * one.
     */
    private static List<Source> nextgenParagraphs(final int nextgenDocumentId) throws IOException {
        return parse(ApplicationContextUtils.getApplicationContext().getBean(ParagraphRepository.class).streamNextgenParagraphs(nextgenDocumentId))
                .stream().map(p -> new Source(p, null)).toList();
    }

    /**
     * The paragraphs (or, when not parsing by paragraph, sentences) holding any of the terms not
     * ignored (whole words, ignoring case), or all of them with includeAllParagraphs. Found terms
     * are wrapped in an element named xmlElementName with its colour: every found term with
     * highlightAllTerms, else the first found. With splitBySearchTerm a text holding several terms
     * gives one entry per term. References "[name]" open the text with displayRefsInContent. A
     * limit above zero caps the entries.
     */
    private static List<ParagraphInfo> find(final List<Source> sources, final String xmlElementName, final List<String> selectedTerms,
                                            final boolean includeAllParagraphs, final boolean highlightAllTerms, final boolean parseByParagraph,
                                            final boolean splitBySearchTerm, final boolean useMultipleColours, final int limit,
                                            final boolean displayRefsInContent, final List<String> ignoreList) {
        // Ignore and selected terms are compared after lowercasing with Locale.ROOT, so "Term" in
        // the ignore list removes "TERM".
        final List<String> ignored = ignoreList == null ? List.of() : ignoreList.stream().map(t -> t.toLowerCase(Locale.ROOT)).toList();
        // Blank and ignored terms are removed before any matching.
        final List<String> terms = selectedTerms == null ? List.of()
                : selectedTerms.stream().filter(t -> !t.isBlank() && !ignored.contains(t.toLowerCase(Locale.ROOT))).toList();
        final List<ParagraphInfo> found = new ArrayList<>();
        for (Source source : sources) {
            final Paragraph paragraph = source.paragraph();
            final String text = paragraph.getText() == null ? "" : paragraph.getText();
            // In sentence mode each sentence is matched and emitted separately, but every entry
            // keeps the whole paragraph's index and page.
            for (String unit : parseByParagraph ? List.of(text) : List.of(SENTENCE_END.split(text))) {
                // hits keep the order of selectedTerms, which decides the term marked when only
                // the first is marked.
                final List<String> hits = terms.stream().filter(t -> pattern(t).matcher(unit).find()).toList();
                if (hits.isEmpty() && !includeAllParagraphs) {
                    continue;
                }
                // With splitBySearchTerm, a unit holding A and B gives two entries, [A] and [B],
                // each marking only its own term; units with one hit or none stay a single entry.
                final List<List<String>> entries = splitBySearchTerm && hits.size() > 1 ? hits.stream().map(List::of).toList() : List.of(hits);
                for (List<String> entryTerms : entries) {
                    // Without highlightAllTerms only the first hit is marked, though the entry's
                    // terms still list every hit.
                    final List<String> marked = highlightAllTerms || entryTerms.isEmpty() ? entryTerms : entryTerms.subList(0, 1);
                    String content = mark(unit, marked, xmlElementName == null ? "span" : xmlElementName, useMultipleColours);
                    if (displayRefsInContent) {
                        // The reference is the source name, such as "B7", or the one-based index,
                        // so paragraph index 4 shows "[5]".
                        content = "[" + (source.name() != null ? source.name() : String.valueOf(paragraph.getIndex() + 1)) + "] " + content;
                    }
                    final ParagraphInfo info = new ParagraphInfo(content, paragraph.getIndex(), entryTerms, null,
                            paragraph.getPageNumber() == null ? "" : String.valueOf(paragraph.getPageNumber()));
                    info.sectionNumber = paragraph.getSectionNumber();
                    info.setParagraphName(source.name());
                    found.add(info);
                    // The limit counts entries, not paragraphs, and ends the whole search as soon
                    // as it is reached.
                    if (limit > 0 && found.size() >= limit) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Matches whole words only: the term may not touch a letter or digit on either side, so "art"
     * matches in "art." but not in "party". quote makes regex symbols literal, and case is
     * ignored, Unicode case included.
     */
    private static Pattern pattern(final String term) {
        return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** The text HTML-escaped, with each occurrence of the terms wrapped in the element. */
    private static String mark(final String text, final List<String> terms, final String element, final boolean useMultipleColours) {
        // The text is escaped before marking, so the inserted elements are the only markup; the
        // term is escaped too, so "A&B" still finds "A&amp;B".
        String marked = StringEscapeUtils.escapeHtml4(text);
        for (String term : terms) {
            // In single-colour mode every term gets the palette's first colour.
            final String colour = useMultipleColours ? TermListManager.getTermColour(term) : TermListManager.COLOURS.get(0);
            final Matcher matcher = pattern(StringEscapeUtils.escapeHtml4(term)).matcher(marked);
            // quoteReplacement keeps any '$' or '\' in the match or colour from being read as a
            // group reference, and m.group() keeps the text's own casing.
            marked = matcher.replaceAll(m -> Matcher.quoteReplacement("<" + element + " colour=\"" + colour + "\">" + m.group() + "</" + element + ">"));
        }
        return marked;
    }
}
