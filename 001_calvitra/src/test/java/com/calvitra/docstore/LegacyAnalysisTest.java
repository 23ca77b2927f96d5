/*
 * Calls the upload helper, the document store and the repositories directly, without HTTP, to
 * check the noun-phrase analysis they keep per folder schema. upload writes the text to a temp
 * file, wraps it in an UploadedDocument for the test workspace and user, and runs processDocuments
 * on it. After that call the document carries the id that is returned. One test checks the folder
 * term frequencies and the moving of a document's discovery data. The other restores deleted noun
 * phrases by reanalysing the example folders.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.common.ContextManager;
import com.calvitra.document.repository.NounPhraseRepository;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.NounPhrase;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.systemadmin.service.DocumentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LegacyAnalysisTest extends DocStoreTestSupport {

    @Autowired
    FileUploadHelper fileUploadHelper;

    @Autowired
    NounPhraseRepository nounPhraseRepository;

    @Autowired
    DocumentService systemAdminDocumentService;

    /**
     * The id is only known after processDocuments has run on the document.
     */
    private int upload(final int folder, final String name, final String text) throws Exception {
        final File file = File.createTempFile("upload", null);
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        final UploadedDocument doc = new UploadedDocument();
        doc.setUploadedFile(file);
        doc.setWorkspaceId(workspaceId);
        doc.setUsername(USER);
        doc.setFolderId(folder);
        doc.setDocRef(name);
        fileUploadHelper.processDocuments(List.of(doc));
        return doc.getDocId();
    }

    /**
     * Shared noun phrases give folder terms, and a move carries a document's phrases and content
     * to the other folder.
     */
    @Test
    void storedNounPhrasesGiveFolderTermsAndMoveWithTheirDocument() throws Exception {
        final int a = createFolder("A", null);
        final int b = createFolder("B", null);
        final int one = upload(a, "one.txt", "Data security plan. Security plan review.");
        final int two = upload(a, "two.txt", "Data security plan for the cloud.");

        // The second document's phrases are grouped under security.
        assertThat(count("select 1 from folder" + a + ".doc_noun_group where doc_id = ? and group_name = 'security'", two)).isEqualTo(1);
        // Computing the term frequencies yields a canonical term and leaves the folder's
        // update_discovery flag false.
        new DocumentStore().updateDocSetTermFrequencies(a);
        assertThat(count("select 1 from folder" + a + ".folder_canonical_term where canonical_concept = 'Data security plan'")).isEqualTo(1);
        assertThat(count("select 1 from folders where id = ? and update_discovery = false", a)).isEqualTo(1);
        // 3 distinct phrases: Data security plan is shared, plus Security plan review and cloud.
        assertThat(nounPhraseRepository.getUniqueNumberOfNounPhrases(a, List.of(one, two))).isEqualTo(3);
        assertThat(nounPhraseRepository.getNounPhrases(a, one)).extracting(NounPhrase::getConcept)
                .containsExactlyInAnyOrder("Data security plan", "Security plan review");

        // Destination first, source second: this moves document two from a to b, as the assertions
        // that follow show.
        new DocumentStore().moveDocumentDiscoveryInfo(b, a, two);

        assertThat(nounPhraseRepository.getNounPhrases(a, two)).isEmpty();
        assertThat(nounPhraseRepository.getNounPhrases(b, two)).extracting(NounPhrase::getConcept).containsExactlyInAnyOrder("Data security plan", "cloud");
        assertThat(count("select 1 from folder" + b + ".bigfile where id = ?", two)).isEqualTo(1);
    }

    @Test
    void reanalysingTheExampleFoldersRestoresTheirAnalysisAndStatus() throws Exception {
        // The sample folder sits under a folder named Examples.
        final int examples = createFolder("Examples", null);
        final int sample = createFolder("Sample", examples);
        final int doc = upload(sample, "sample.txt", "Quality control plan.");
        // Empties the sample's noun phrases so that only the reanalysis can bring them back.
        dsl.execute("delete from folder" + sample + ".noun_phrase");

        systemAdminDocumentService.reanalyseExampleFolders(ContextManager.getContext());

        assertThat(nounPhraseRepository.getNounPhrases(sample, doc)).extracting(NounPhrase::getConcept).containsExactly("Quality control plan");
        // After the reanalysis the workspace, the folder and the document all read Complete, and
        // update_discovery is false.
        assertThat(count("select 1 from workspace_properties where workspace_id = ? and name = 'STATUS' and value = 'Complete'", workspaceId)).isEqualTo(1);
        assertThat(count("select 1 from folders where id = ? and status = 'Complete' and update_discovery = false", sample)).isEqualTo(1);
        assertThat(count("select 1 from documents where id = ? and status = 'Complete'", doc)).isEqualTo(1);
    }
}
