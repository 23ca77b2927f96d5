/*
 * Builds a .docx export of a shredding report as a background job. generateAnnotatedDocument
 * settles the options and the download name, then hands a writer to ShreddingExportSupport.run,
 * which runs it later on a worker thread. The writer gathers the report's matching terms and loads
 * the paragraph infos through the loader. It appends one Word paragraph per info, whose marked-up
 * text is split into plain runs and bold, yellow-highlighted term runs. An italic review paragraph
 * follows whenever the info was reviewed. The static factory and pattern are shared by all calls.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.terms.ParagraphInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Highlight;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Text;
import org.springframework.stereotype.Service;

/**
 * A shredding report as a Word document: the document's paragraphs with the dictionary hits
 * highlighted, each reviewed paragraph followed by its criticality and notes.
 */
@Service
@RequiredArgsConstructor
public class ShreddingAnnotatedDocumentService {

    /**
     * The docx4j WML object factory, used to create every paragraph, run, run-property set,
     * highlight and text element below.
     */
    private static final ObjectFactory FACTORY = Context.getWmlObjectFactory();
    /** A term marked by the term-instance search. */
    private static final Pattern MARK = Pattern.compile("<DocumentDictionaryTerm[^>]*>(.*?)</DocumentDictionaryTerm>");

    private final ContextManagerService contextManagerService;
    private final ShreddingParagraphInfoLoader shreddingParagraphInfoLoader;
    private final DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService;

    public JobStoreStatus generateAnnotatedDocument(final HttpServletRequest request, final ShreddingReport report, final NextgenDocument document,
                                                    final AnnotatedDocumentExportRequest body) {
        // A missing body or missing options fall back to a default ShredOptionsRequest, so the
        // loader never gets null options.
        final ShredOptionsRequest options = body == null || body.getShredOptions() == null ? new ShredOptionsRequest() : body.getShredOptions();
        // A null or blank requested file name falls back to the report's own name.
        final String name = body == null || body.getFileName() == null || body.getFileName().isBlank() ? report.getName() : body.getFileName();
        return ShreddingExportSupport.run(request, contextManagerService, ".docx", file -> {
            // Runs inside the job on the worker thread, after the request has already been
            // answered.
            final List<String> terms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(report, null);
            final WordprocessingMLPackage wordPackage = WordprocessingMLPackage.createPackage();
            for (ParagraphInfo info : shreddingParagraphInfoLoader.load(report, document, terms, options)) {
                wordPackage.getMainDocumentPart().getContent().add(paragraph(info.getText()));
                // A review line appears when the criticality is anything but "UNMARKED" or when
                // the notes hold non-blank text. A null criticality also counts as reviewed and
                // prints as "[null]".
                if (!"UNMARKED".equals(info.getCriticality()) || (info.getReviewNotes() != null && !info.getReviewNotes().isBlank())) {
                    final P review = FACTORY.createP();
                    // For example, criticality HIGH with notes "check dates" gives the italic run
                    // "[HIGH] check dates". Null notes leave just "[HIGH] ".
                    review.getContent().add(run("[" + info.getCriticality() + "] "
                            + (info.getReviewNotes() == null ? "" : info.getReviewNotes()), false, true));
                    wordPackage.getMainDocumentPart().getContent().add(review);
                }
            }
            // The package is saved before the name is returned, so the job is completed only after
            // the file is fully written.
            wordPackage.save(file);
            // For example, "Q3 shred" becomes "Q3 shred.docx". The check is case-sensitive, so
            // "Q3.DOCX" becomes "Q3.DOCX.docx".
            return name.endsWith(".docx") ? name : name + ".docx";
        });
    }

    /** The marked-up text as runs, the marked terms bold and highlighted. */
    private static P paragraph(final String marked) {
        final P p = FACTORY.createP();
        // A null text is matched as empty, which gives a paragraph holding a single empty run.
        final Matcher matcher = MARK.matcher(marked == null ? "" : marked);
        int from = 0;
        // Walks the marks from left to right; text between marks goes through plain(), which
        // strips other tags and unescapes entities, while a term's inner text is only unescaped.
        // For example, "a <DocumentDictionaryTerm id=1>bid</DocumentDictionaryTerm> b" gives the
        // runs "a ", "bid" (hit) and " b". The non-greedy group keeps adjacent terms apart.
        while (matcher.find()) {
            p.getContent().add(run(ShreddingExportSupport.plain(marked.substring(from, matcher.start())), false, false));
            p.getContent().add(run(StringEscapeUtils.unescapeHtml4(matcher.group(1)), true, false));
            from = matcher.end();
        }
        // The tail after the last mark is always added, even when empty.
        p.getContent().add(run(ShreddingExportSupport.plain(marked == null ? "" : marked.substring(from)), false, false));
        return p;
    }

    /**
     * Each run gets its own run-property set. A hit adds bold and a yellow highlight, italic adds
     * italics, and both can apply to the same run.
     */
    private static R run(final String text, final boolean hit, final boolean italic) {
        final R r = FACTORY.createR();
        final RPr rPr = FACTORY.createRPr();
        if (hit) {
            rPr.setB(new BooleanDefaultTrue());
            final Highlight highlight = FACTORY.createHighlight();
            highlight.setVal("yellow");
            rPr.setHighlight(highlight);
        }
        if (italic) {
            rPr.setI(new BooleanDefaultTrue());
        }
        r.setRPr(rPr);
        final Text t = FACTORY.createText();
        t.setValue(text);
        // Preserving spaces keeps the leading and trailing blanks that appear where runs split at
        // term boundaries, such as the space in "a " before "bid".
        t.setSpace("preserve");
        r.getContent().add(t);
        return r;
    }
}
