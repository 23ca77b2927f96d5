package com.calvitra.proposaloutline.service;

import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;

import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Export-specific read from {@code proposal_outline} / {@code proposal_outline_item} /
 * {@code nextgen_document_version}.
 *
 * <p>DOCX export walks the outline items in order, skipping items whose
 * {@code nextgen_document_id} is already represented (a run of items that share the same
 * document is collapsed into one copy), and pulls each linked document's latest saved HTML.
 * Item rows that have no {@code nextgen_document_id} render as {@code <hN>} heading tags at
 * their level, so an export with mixed heading-only and body-linked rows still reads as one
 * coherent document.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineExportService {
    private static final String LINE_BREAK = "<br/>";
    /**
     * Deepest heading tag used; anything deeper is rendered as {@code h6}.
     */
    private static final int MAX_HEADING_LEVEL = 6;

    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineItemRepository outlineItemRepository;
    private final NextGenDocumentVersionRepository documentVersionRepository;

    /**
     * Resolved lazily: Spring injects a proxy here and looks up the real editor service on first
     * call, so that service is not needed when this bean is created.
     */
    @Lazy
    @Autowired
    private ProposalDocumentEditorService proposalDocumentEditorService;

    /**
     * Assembles all linked documents for the given owner into a single HTML document
     * (in outline order, with {@code <br/>} between documents) and streams it to
     * the response as .docx via {@link ProposalDocumentEditorService#exportHtmlToDocx}.
     * {@code workspaceId} is passed through to
     * {@link ProposalOutlineItemRepository#findByProposalOutlineId}.
     */
    public void exportToDocx(
            OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId, String fileName, HttpServletResponse response) {
        // The whole HTML is built before the export call, so a missing outline, an empty outline
        // or a document without content throws before anything is written to the response.
        var html = assembleHtml(ownerType, ownerId, workspaceId);
        proposalDocumentEditorService.exportHtmlToDocx(fileName, html, response);
    }

    String assembleHtml(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        var outline = outlineRepository
                .findByOwner(ownerType.name(), ownerId)
                .orElseThrow(() -> new IllegalArgumentException("No outline found for " + ownerType + " " + ownerId));
        var items = outlineItemRepository.findByProposalOutlineId(outline.getId(), workspaceId);
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Outline is empty — no sections to export");
        }

        var html = new StringBuilder();
        // Deduplication spans the whole outline, not just adjacent rows. Items for documents 5, 7,
        // 5 emit document 5 once, then 7, and the second 5 is skipped.
        var processedDocumentIds = new HashSet<Integer>();
        var isFirstDocument = true;

        for (var item : items) {
            var documentId = item.getNextgenDocumentId();
            if (documentId != null && !processedDocumentIds.contains(documentId)) {
                // A break goes only between documents. Headings neither add one nor reset the
                // flag, so doc 1, heading, doc 2 gives doc1<h2>…</h2><br/>doc2.
                if (!isFirstDocument) {
                    html.append(LINE_BREAK);
                }
                appendDocumentContent(html, documentId);
                processedDocumentIds.add(documentId);
                isFirstDocument = false;
            } else if (documentId == null) {
                // Outline rows with no linked document are included as headings so the
                // export still mirrors the outline's own structure between linked documents.
                var headingLevel = Math.min(item.getLevel(), MAX_HEADING_LEVEL);
                html.append("<h")
                        .append(headingLevel)
                        .append(">")
                        .append(escapeHtml(item.getTitle()))
                        .append("</h")
                        .append(headingLevel)
                        .append(">");
            }
            // skipped: items that share a document_id with one already processed
        }

        return html.toString();
    }

    private void appendDocumentContent(StringBuilder html, Integer documentId) {
        var version = documentVersionRepository
                .getLatestDocumentVersion(documentId)
                .orElseThrow(() -> new IllegalStateException("No version found for document " + documentId));
        var content = version.version().getContent();
        if (content == null || content.isBlank()) {
            throw new IllegalStateException("Linked document " + documentId + " has no content");
        }
        // Saved content is already HTML and is appended unescaped. Only outline titles go through
        // escapeHtml.
        html.append(content);
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // & must be replaced first, or the entities made by the later replacements would be
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null title gives an empty
        // heading.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
