/*
 * Edits writing documents as HTML with jsoup. Each public method passes a change function to edit,
 * which parses the latest version, runs the change and stores a new version only when the function
 * reports one. Headings are found by their item-id attribute and their level is kept within h1 to
 * h6. applyChanges sorts documents into updated, unchanged and failed; the other methods report
 * nothing.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.proposaloutline.dto.DocumentSyncResultDto;
import com.calvitra.proposaloutline.dto.OutlineDocumentSyncDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

/**
 * Carries outline changes into the linked writing documents. A writing document marks each
 * outline item's heading with {@code data-outline-item-id} (see
 * OutlineStructureConverter.buildStartWritingHtml); every change is saved as a new version of the
 * document.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineDocumentSyncService {

    /**
     * The value is the item id as a decimal string, matched exactly by heading().
     */
    static final String ITEM_ATTRIBUTE = "data-outline-item-id";

    private final NextGenDocumentVersionRepository versionRepository;

    /** Retitles, re-levels and removes the headings named in the sync request, document by document. */
    public DocumentSyncResultDto applyChanges(OutlineDocumentSyncDto sync, String username) {
        List<Integer> updated = new ArrayList<>();
        List<Integer> unchanged = new ArrayList<>();
        List<Integer> failed = new ArrayList<>();
        // A null document list counts as empty, as do null heading and removed-id lists below, so
        // a partial request still runs.
        for (OutlineDocumentSyncDto.DocumentChanges changes : sync.getDocuments() == null
                ? List.<OutlineDocumentSyncDto.DocumentChanges>of() : sync.getDocuments()) {
            Integer documentId = changes.getDocumentId();
            Optional<Boolean> saved = edit(documentId, username, "Outline changes", html -> {
                boolean changed = false;
                for (SyncHeadingsRequestDto.HeadingEntry heading : changes.getHeadings() == null
                        ? List.<SyncHeadingsRequestDto.HeadingEntry>of() : changes.getHeadings()) {
                    Element element = heading(html, heading.getOutlineItemId());
                    // An item with no heading in this document is skipped; nothing else is
                    // touched.
                    if (element != null) {
                        String tag = "h" + clamp(heading.getHeadingLevel());
                        // The heading is rewritten only when text or level differs, so resending
                        // the current state saves no version; for example level 2 and "Scope"
                        // against h3 "Scope" turn it into h2 "Scope".
                        if (!element.text().equals(heading.getTitle()) || !element.tagName().equals(tag)) {
                            // Renaming the tag keeps its attributes, including the item id, while
                            // text() replaces any inner markup with the plain title.
                            element.tagName(tag).text(heading.getTitle() == null ? "" : heading.getTitle());
                            changed = true;
                        }
                    }
                }
                for (Integer removedId : changes.getRemovedOutlineItemIds() == null ? List.<Integer>of() : changes.getRemovedOutlineItemIds()) {
                    Element element = heading(html, removedId);
                    if (element != null) {
                        // Only the heading element is removed; the paragraphs written under it
                        // stay.
                        element.remove();
                        changed = true;
                    }
                }
                return changed;
            });
            (saved.isEmpty() ? failed : saved.get() ? updated : unchanged).add(documentId);
        }
        return DocumentSyncResultDto.builder().updatedDocumentIds(updated).unchangedDocumentIds(unchanged)
                .failedDocumentIds(failed).build();
    }

    /**
     * Adds headings for outline items newly linked to the document, each placed before the heading
     * of the next group item already in the document, or at the end.
     */
    public void applyAdditions(Integer documentId, List<ProposalOutlineItem> newItems, List<ProposalOutlineItem> groupItems,
                               int baseLevel, String username) {
        List<Integer> newIds = newItems.stream().map(ProposalOutlineItem::getId).toList();
        log.debug("Adding {} headings to document {} (group base level {})", newIds.size(), documentId, baseLevel);
        edit(documentId, username, "Outline items added", html -> {
            for (int i = 0; i < groupItems.size(); i++) {
                ProposalOutlineItem item = groupItems.get(i);
                // Items that are not new, or whose heading already exists, are skipped, so
                // repeating the call adds no duplicate.
                if (!newIds.contains(item.getId()) || heading(html, item.getId()) != null) {
                    continue;
                }
                // The level comes from the item itself, clamped; a null level gives h1 and a null
                // title an empty heading.
                Element added = new Element("h" + clamp(item.getLevel())).attr(ITEM_ATTRIBUTE, String.valueOf(item.getId()))
                        .text(item.getTitle() == null ? "" : item.getTitle());
                // An empty paragraph holding a line break follows each new heading; appendElement
                // returns the br, so parent() returns the p.
                Element space = new Element("p").appendElement("br").parent();
                Element next = null;
                // Looks for the first later group item whose heading is present. Example: for A, B
                // (new), C with C in the document, B goes before C; with no later heading, B goes
                // to the end of the body.
                for (int j = i + 1; j < groupItems.size() && next == null; j++) {
                    next = heading(html, groupItems.get(j).getId());
                }
                if (next != null) {
                    next.before(added);
                    next.before(space);
                } else {
                    html.body().appendChild(added);
                    html.body().appendChild(space);
                }
            }
            // Always reports a change, so a new version is saved even when every item was skipped.
            return true;
        });
    }

    /** Drops the outline markers from the document's headings, leaving its text as it is. */
    public void removeOutlineItemIds(Integer documentId, String username) {
        edit(documentId, username, "Detached from outline", html -> {
            // Removes the attribute from every marked element, not only headings; a version is
            // saved only if at least one marker was found.
            var marked = html.select("[" + ITEM_ATTRIBUTE + "]");
            marked.removeAttr(ITEM_ATTRIBUTE);
            return !marked.isEmpty();
        });
    }

    /** Applies the edit to the latest version and saves a new one if it changed; empty if there is no version. */
    private Optional<Boolean> edit(Integer documentId, String username, String comment, Predicate<Document> change) {
        // Edits always start from the latest version of the document.
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> latest =
                versionRepository.getLatestDocumentVersion(documentId);
        if (latest.isEmpty()) {
            log.warn("Document {} has no version to sync", documentId);
            return Optional.empty();
        }
        NextgenDocumentVersion version = latest.get().version();
        // parseBodyFragment wraps the stored fragment in a full document; null content is treated
        // as an empty body.
        Document html = Jsoup.parseBodyFragment(version.getContent() == null ? "" : version.getContent());
        // With pretty printing off, serialising keeps the whitespace of parts the change left
        // alone.
        html.outputSettings().prettyPrint(false);
        if (!change.test(html)) {
            return Optional.of(false);
        }
        // Only the body's inner HTML is saved, so the wrapper added by parsing is not stored; the
        // repository returns the new version number.
        int number = versionRepository.saveNewVersion(version, html.body().html(), comment, username);
        log.info("Saved version {} of document {}: {}", number, documentId, comment);
        return Optional.of(true);
    }

    private static Element heading(Document html, Integer itemId) {
        // Builds a quoted attribute selector such as [data-outline-item-id="42"] that matches the
        // value exactly; only the first match is returned.
        return itemId == null ? null : html.selectFirst("[" + ITEM_ATTRIBUTE + "=\"" + itemId + "\"]");
    }

    private static int clamp(Integer level) {
        // Keeps levels within h1 to h6: null and 0 become 1, 9 becomes 6.
        return Math.max(1, Math.min(level == null ? 1 : level, 6));
    }
}
