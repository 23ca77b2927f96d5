/*
 * Turns a stored document's bytes into a paragraph analysis and records it. analyseFileRouted
 * looks the document up, loads its content and runs analyse. It then stores the analysis as JSON
 * and the collected noun phrases, updates the folder's stats XML and marks the document Complete,
 * in that order. analyse relies on readParagraphs, which picks a reader by type (PDF page by page,
 * Word's w:p elements, plain-text blocks or jsoup-parsed HTML) and fills one shared list through
 * add, so paragraph indexes stay contiguous. The noun-phrase list passed to analyse is shared
 * state: analyse adds to it and the caller persists it.
 */
package com.calvitra.gate;

import com.calvitra.analysis.persistence.AnalysisPersistenceService;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.DocumentInfo;
import com.calvitra.analysisschema.entity.Headings;
import com.calvitra.analysisschema.entity.NumSymbols;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.analysisschema.entity.SentenceStatistics;
import com.calvitra.analysisschema.entity.Statistics;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.FolderUtils;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.systemadmin.repository.BigFileRepository;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.XMLUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Analyses a legacy folder document from its stored content: reads its paragraphs (Word, PDF or
 * text), counts sentences against the readability cutoffs, extracts noun phrases, stores both in
 * the folder's schema and records the document in the folder's statistics. The analysis itself
 * (analyse) also serves the queued nextgen documents, whose editor HTML it reads too.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GATEAnalyserService {

    /**
     * Namespace of the WordprocessingML elements; wordParagraphs and appendText match an element
     * only when it carries this namespace, so same-named elements of other namespaces are ignored.
     */
    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    /**
     * jsoup selector of the block elements that become HTML paragraphs; htmlParagraphs also uses
     * it to tell whether a block contains other blocks.
     */
    private static final String HTML_BLOCKS = "p, h1, h2, h3, h4, h5, h6, li, td, th, pre, blockquote";

    private final AnalysisPersistenceService analysisPersistenceService;
    private final BigFileRepository bigFileRepository;
    private final DocumentRepository documentRepository;
    private final FolderRepository folderRepository;
    private final ThresholdSettings thresholdSettings;
    /**
     * Serialises the whole DocumentAnalysis into the single JSON string that persistParagraphs
     * receives.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param analysisType "1" for a new upload, "2" for a reanalysis
     */
    public void analyseFileRouted(final Folder folder, final String docName, final String analysisType, final String username,
                                  final int workspaceId) throws Exception {
        // The document is looked up by name within the workspace and folder; a missing document or
        // missing stored content stops the method before anything is written.
        final VTDocument doc = new DocumentStore().getDocument(workspaceId, folder.getId(), docName);
        if (doc == null) {
            throw new IllegalArgumentException("Document '" + docName + "' is not in folder " + folder.getId());
        }
        final byte[] content = bigFileRepository.load(folder.getId(), doc.getId());
        if (content == null) {
            throw new IOException("No content stored for document '" + docName + "'");
        }
        log.info("Analysing document {} ({}) of folder {} for {}", doc.getId(), docName, folder.getId(), username);

        // Filled by analyse and persisted separately, after the paragraphs.
        final NounFrequencyList terms = new NounFrequencyList();
        // The type is worked out from the document name only, not from the content bytes.
        final DocumentAnalysis analysis = analyse(docName, FileTypeUtils.getDocType(docName), content, analysisType, terms);

        // The whole analysis is stored as one JSON string, together with the threshold settings
        // that decided its sentence counts.
        analysisPersistenceService.persistParagraphs(doc.getId(), List.of(mapper.writeValueAsString(analysis)), null, thresholdSettings);
        analysisPersistenceService.persistNounPhrases(doc.getId(), folder.getId(), terms);

        // The folder is read again from the store, and its stats are taken from that copy rather
        // than from the folder passed in; setDocumentNode records the document's id and name in
        // the stats XML, which is then written back as a string.
        final Folder current = new DocumentStore().getFolder(folder.getId());
        final Document stats = current.getStatsAsDoc();
        FolderUtils.setDocumentNode(stats, doc.getId(), doc.getName());
        current.setStats(XMLUtils.convertDocToString(stats, false));
        folderRepository.updateFolder(current);
        // The folder's reanalyse-discovery flag is set, and the document marked Complete, only
        // after the stats are saved; an exception in any earlier step leaves both untouched by
        // this method.
        folderRepository.setFolderReanalyseDiscovery(folder.getId(), true);
        documentRepository.updateDocumentStatus(doc.getId(), "Complete");
    }

    /**
     * The analysis of a document's content (Word, PDF, text or editor HTML): its paragraphs with
     * their counts, numbering and headings, and the document's statistics. The noun phrases found
     * are added to terms. Content without any text fails.
     */
    public DocumentAnalysis analyse(final String docName, final FileTypeUtils.DocType type, final byte[] content, final String analysisType,
                                    final NounFrequencyList terms) throws Exception {
        final List<Paragraph> paragraphs = new ArrayList<>();
        // readParagraphs returns the page count for PDFs and null otherwise; paragraphs come back
        // stripped and never empty, so an empty list means the content held no text at all.
        final Integer pages = readParagraphs(type, content, paragraphs);
        if (paragraphs.isEmpty()) {
            throw new IOException("No text could be read from document '" + docName + "'");
        }

        // Insertion-ordered set: each numbering symbol is kept once, in the order it first
        // appears, so paragraphs numbered "1.", "2.", "1." give "1.", "2.".
        final Set<String> symbols = new LinkedHashSet<>();
        final List<String> headings = new ArrayList<>();
        final SentenceStatistics sentenceStats = new SentenceStatistics();
        int phraseCount = 0;
        for (Paragraph p : paragraphs) {
            final String symbol = GATEAnalyserUtils.numberingSymbol(p.getText());
            if (symbol != null) {
                symbols.add(symbol);
                p.setSectionNumber(symbol);
            }
            // HTML headings, which have a level, always count; other paragraphs count when
            // isHeading takes them for one. The heading text keeps its numbering symbol.
            if (p.getLevel() != null || GATEAnalyserUtils.isHeading(p.getText())) {
                headings.add(p.getText().trim());
            }
            // the numbering symbol is not part of the paragraph's sentences
            final String body = symbol == null ? p.getText() : p.getText().strip().substring(symbol.length()).strip();
            final List<String> sentences = GATEAnalyserUtils.sentences(body);
            p.setSentenceCount(sentences.size());
            p.setWordCount(GATEAnalyserUtils.words(body).size());
            for (String sentence : sentences) {
                final int words = GATEAnalyserUtils.words(sentence).size();
                // The very long cutoff is tested first, so each sentence lands in at most one
                // bucket: with a long cutoff of 20 and a very long cutoff of 30, a 32-word
                // sentence adds to the very long count only and a 12-word one to neither.
                if (words >= thresholdSettings.getVeryLongSentenceCutoff()) {
                    sentenceStats.setVeryLongSentenceCount(sentenceStats.getVeryLongSentenceCount() + 1);
                } else if (words >= thresholdSettings.getLongSentenceCutoff()) {
                    sentenceStats.setLongSentenceCount(sentenceStats.getLongSentenceCount() + 1);
                }
                // Every occurrence of a phrase is added to terms and counted in phraseCount, so a
                // repeated phrase counts each time it appears.
                for (List<String> phrase : GATEAnalyserUtils.nounPhrases(sentence)) {
                    terms.add(String.join(" ", phrase), phrase);
                    phraseCount++;
                }
            }
            // Document totals: sentences are summed per paragraph, and words come from the
            // paragraph bodies, so numbering symbols are not counted as words.
            sentenceStats.setSentenceCount(sentenceStats.getSentenceCount() + sentences.size());
            sentenceStats.setWordCount(sentenceStats.getWordCount() + p.getWordCount());
        }

        final DocumentAnalysis analysis = new DocumentAnalysis();
        analysis.setDocumentInfo(new DocumentInfo(docName, type.name(), pages, analysisType));
        analysis.setParagraph(paragraphs);
        analysis.setNumSymbols(new NumSymbols(new ArrayList<>(symbols)));
        analysis.setHeadings(new Headings(headings));
        analysis.setSentenceStatistics(sentenceStats);
        // Paragraph count, the number of phrase occurrences found in this call, and the size of
        // the noun phrase list held by terms.
        analysis.setStatistics(new Statistics(paragraphs.size(), phraseCount, terms.getNounPhraseList().size()));
        analysis.setAnalysisFormat("2");
        // Time of the analysis as an ISO-8601 date-time with offset, taken from the system clock
        // and zone.
        analysis.setLastModDate(java.time.OffsetDateTime.now().toString());
        return analysis;
    }

    /** Fills the paragraphs (index from 0) and returns the page count (null when the type has none). */
    private static Integer readParagraphs(final FileTypeUtils.DocType type, final byte[] content, final List<Paragraph> paragraphs) throws Exception {
        // PDFs are read one page at a time so that each paragraph gets its 1-based page number;
        // the paragraph end marker turns paragraph breaks into blank lines, which addBlocks then
        // splits on.
        if (type == FileTypeUtils.DocType.PDF) {
            try (PDDocument pdf = PDDocument.load(content)) {
                final PDFTextStripper stripper = new PDFTextStripper();
                stripper.setParagraphEnd("\n\n");
                for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    addBlocks(stripper.getText(pdf), page, paragraphs);
                }
                return pdf.getNumberOfPages();
            }
        } else if (type == FileTypeUtils.DocType.Word) {
            // Each w:p becomes one paragraph with no page number; empty ones are dropped by add.
            for (String text : wordParagraphs(content)) {
                add(text, null, paragraphs);
            }
        } else if (type == FileTypeUtils.DocType.Text) {
            // Text and HTML are decoded as UTF-8 whatever encoding they declare.
            addBlocks(new String(content, StandardCharsets.UTF_8), null, paragraphs);
        } else if (type == FileTypeUtils.DocType.HTML) {
            htmlParagraphs(new String(content, StandardCharsets.UTF_8), paragraphs);
        } else {
            throw new IOException("Unsupported document type");
        }
        return null;
    }

    /** Paragraphs are blocks separated by blank lines; the lines of a block are joined. */
    private static void addBlocks(final String text, final Integer page, final List<Paragraph> paragraphs) {
        // Carriage returns are removed first so that Windows line ends split the same way, and a
        // separating blank line may hold spaces or tabs. For example, "Line one\r\nline
        // two\r\n\r\nNext" gives "Line one line two" and "Next".
        for (String block : text.replace("\r", "").split("\n\\s*\n")) {
            add(block.replaceAll("\\s*\n\\s*", " "), page, paragraphs);
        }
    }

    /**
     * Appends the stripped text as the next paragraph, its index set to the list size so indexes
     * run 0, 1, 2 without gaps; blank text is skipped and yields null, which htmlParagraphs checks
     * for.
     */
    private static Paragraph add(final String text, final Integer page, final List<Paragraph> paragraphs) {
        final String t = text.strip();
        if (t.isEmpty()) {
            return null;
        }
        final Paragraph p = new Paragraph();
        p.setIndex(paragraphs.size());
        p.setPageNumber(page);
        p.setText(t);
        paragraphs.add(p);
        return p;
    }

    /**
     * The innermost text blocks of editor HTML (a cell or list item holding paragraphs gives
     * those). h1 to h6 give their level and head the paragraphs after them; cells give their table.
     */
    private static void htmlParagraphs(final String html, final List<Paragraph> paragraphs) {
        final org.jsoup.nodes.Element body = Jsoup.parse(html).body();
        // All tables in document order; a cell's table id is its table's position in this list,
        // nested tables included.
        final Elements tables = body.select("table");
        // Text of the latest heading seen. It carries over to every later paragraph until the next
        // heading, and a heading paragraph gets its own text.
        String heading = null;
        for (org.jsoup.nodes.Element block : body.select(HTML_BLOCKS)) {
            // jsoup's select includes the element itself, so more than one match means the block
            // contains other blocks. Only blocks with no nested blocks are kept, which stops the
            // same text from being added twice.
            if (block.select(HTML_BLOCKS).size() > 1) {
                continue;
            }
            final Paragraph p = add(block.text(), null, paragraphs);
            if (p == null) {
                continue;
            }
            if (block.tagName().matches("h[1-6]")) {
                // The level comes from the tag's digit, so h3 gives 3.
                p.setLevel(block.tagName().charAt(1) - '0');
                heading = p.getText();
            }
            p.setHeading(heading);
            // closest also matches the element itself and returns the nearest enclosing table, so
            // a cell of a nested table gets the inner table's id.
            final org.jsoup.nodes.Element table = block.closest("table");
            p.setTableId(table == null ? null : tables.indexOf(table));
        }
    }

    /** The text of each w:p of word/document.xml, tabs and breaks as spaces. */
    private static List<String> wordParagraphs(final byte[] docx) throws Exception {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            // Only the first entry named word/document.xml is read; readAllBytes reads that entry
            // up to its end.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if ("word/document.xml".equals(e.getName())) {
                    xml = zip.readAllBytes();
                    break;
                }
            }
        }
        if (xml == null) {
            throw new IOException("Not a Word document: word/document.xml is missing");
        }
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
        dbf.setNamespaceAware(true);
        // A DOCTYPE declaration in the XML makes parsing throw instead of being processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final Document dom = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // All w:p elements in document order, nested ones included; each yields one text, possibly
        // empty.
        final NodeList ps = dom.getElementsByTagNameNS(W_NS, "p");
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < ps.getLength(); i++) {
            final StringBuilder sb = new StringBuilder();
            appendText(ps.item(i), sb);
            texts.add(sb.toString());
        }
        return texts;
    }

    /**
     * Collects text depth-first. w:t adds its text, tab and break elements add a space, and other
     * WordprocessingML elements such as runs are searched. A nested w:p is skipped because it is
     * listed as a paragraph of its own, and elements of other namespaces are skipped along with
     * all their content.
     */
    private static void appendText(final Node node, final StringBuilder sb) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && W_NS.equals(e.getNamespaceURI())) {
                switch (e.getLocalName()) {
                    case "t" -> sb.append(e.getTextContent());
                    case "tab", "br", "cr" -> sb.append(' ');
                    case "p" -> { }
                    default -> appendText(e, sb);
                }
            }
        }
    }
}
