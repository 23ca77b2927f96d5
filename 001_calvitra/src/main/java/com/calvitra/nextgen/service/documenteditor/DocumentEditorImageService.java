/*
 * Keeps editor HTML self-contained by allowing only images whose src is a base64 image data URI.
 * Both public rewrite methods delegate to keepInlineImages. That method parses the HTML as a body
 * fragment, removes every img element with any other source, and re-serializes only when something
 * was removed. deleteImagesRemovedFromDocument changes nothing; it only counts and logs the images
 * that remain.
 */
package com.calvitra.nextgen.service.documenteditor;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

/**
 * The images of editor documents. The program keeps no image store of its own: an editor
 * document's images travel in its HTML as base64 data URIs (as the .docx conversion writes them).
 * Images whose source is not a data URI cannot be resolved here and are left out of exports and
 * saved content.
 */
@Slf4j
@Service
public class DocumentEditorImageService {

    /**
     * Matches the whole src: an image MIME subtype, ";base64," and a payload of base64 characters
     * in which whitespace is allowed. For example "data:image/png;base64,AAAA" passes, while an
     * http URL, a relative path or a non-base64 data URI fails and the image is removed.
     */
    private static final Pattern DATA_URI = Pattern.compile("^data:image/[\\w.+-]+;base64,[A-Za-z0-9+/=\\s]+$");

    /** The HTML with every image inlined as a data URI; images that cannot be inlined are dropped. */
    public String inlineImagesAsBase64(final String html, final int workspaceId) {
        return keepInlineImages(html, workspaceId);
    }

    /** Links the new document's images to it: they stay inline in its HTML; unresolvable ones are dropped. */
    public String linkOrphanedImagesToDocument(final String html, final int documentId, final int workspaceId) {
        // The document id is not used; the result depends on the HTML alone.
        return keepInlineImages(html, workspaceId);
    }

    /** Images removed from a revision have no copy of their own to delete; only the kept content holds them. */
    public void deleteImagesRemovedFromDocument(final String html, final int documentId, final int workspaceId) {
        final int kept = Jsoup.parseBodyFragment(html == null ? "" : html).select("img").size();
        log.debug("Document {} in workspace {} keeps {} image(s)", documentId, workspaceId, kept);
    }

    private String keepInlineImages(final String html, final int workspaceId) {
        // Null input, or HTML with no img tag, is returned as is without parsing.
        if (html == null || !html.contains("<img")) {
            return html;
        }
        final Document doc = Jsoup.parseBodyFragment(html);
        // With pretty printing off, the serialized fragment stays close to its input instead of
        // being re-indented.
        doc.outputSettings().prettyPrint(false);
        boolean changed = false;
        for (Element img : doc.select("img")) {
            if (!DATA_URI.matcher(img.attr("src")).matches()) {
                log.info("Dropping image with unresolvable source in workspace {}", workspaceId);
                img.remove();
                changed = true;
            }
        }
        // Returns the original string when nothing was dropped, so HTML whose images are all
        // inline is never re-serialized.
        return changed ? doc.body().html() : html;
    }
}
