/*
 * Resolves the folder and docRef to a document id, streams its stored paragraph rows and parses
 * them into Sources. The Sources have no name, so references shown in the content fall back to
 * index plus one.
 */
package com.calvitra.terms;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.IOException;
import java.util.List;

/** Term instances of Word, PDF and text documents, whose paragraphs are stored as paragraph rows. */
public class WordTermInstanceHelper extends TermInstanceHelper {

    @Override
    protected List<Source> loadParagraphs(final int folderId, final String docRef) throws IOException {
        final int docId = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).getDocIdForFolderIdAndDocRef(folderId, docRef);
        // parse closes the repository stream once every row is read.
        return parse(ApplicationContextUtils.getApplicationContext().getBean(ParagraphRepository.class).streamParagraphsStatsByDocumentId(docId))
                .stream().map(p -> new Source(p, null)).toList();
    }
}
