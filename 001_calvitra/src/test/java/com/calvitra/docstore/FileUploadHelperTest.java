/*
 * Uploads documents into a folder through the folder upload route, then checks what the upload job
 * wrote into that folder's own schema, named folder plus the id. The upload helper returns the
 * document name and its vtid, which are then used to query the schema's bigfile, paragraph,
 * noun_phrase and document_analysis tables. A second test covers inputs that are refused before
 * anything is stored.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.analysisschema.entity.DocumentAnalysis;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Documents uploaded into a folder over HTTP: stored and analysed by the upload job, or refused. */
class FileUploadHelperTest extends DocStoreTestSupport {

    /**
     * A .docx and a PDF are stored in one folder, and re-uploading the same name yields a numbered
     * name.
     */
    @Test
    void uploadJobsStoreAndAnalyseADocxAndAPdfAndNumberARepeatedName() throws Exception {
        final int folder = createFolder("Bids", null);
        // The heading, the first sentence and the second sentence give the 3 sentences checked
        // below. The phrase cloud migration plan appears twice.
        final byte[] docx = docx("1. Technical Approach", "The contractor shall deliver a cloud migration plan. The cloud migration plan is final.");

        final Map<String, String> job = upload(folder, "Proposal.docx", docx);

        assertThat(job).containsEntry("docName", "Proposal.docx");
        final int docId = Integer.parseInt(job.get("vtid"));
        final String schema = "folder" + folder;
        // The stored bytes are compared whole against the uploaded ones.
        assertThat(count("select 1 from " + schema + ".bigfile where id = ? and content = ?", docId, docx)).isEqualTo(1);
        assertThat(count("select 1 from " + schema + ".paragraph where doc_id = ?", docId)).isEqualTo(2);
        assertThat(dsl.fetchOne("select occurrences from " + schema + ".noun_phrase where doc_id = ? and concept = 'cloud migration plan'", docId)
                .get(0, Integer.class)).isEqualTo(2);
        final DocumentAnalysis analysis = DocumentAnalysis.mapRecordToDocumentAnalysis(
                dsl.fetchOne("select analysis from " + schema + ".document_analysis where doc_id = ?", docId).get(0, String.class));
        // The section number of the first paragraph keeps its trailing dot, 1. and not 1.
        assertThat(analysis.getParagraph().get(0).getSectionNumber()).isEqualTo("1.");
        assertThat(analysis.getSentenceStatistics().getSentenceCount()).isEqualTo(3);

        // The PDF's single paragraph is recorded on page 1 and its noun phrase is matched through
        // lower_concept.
        final int pdfId = Integer.parseInt(upload(folder, "rfp.pdf", pdf("Offerors must describe the transition plan.")).get("vtid"));
        assertThat(count("select 1 from " + schema + ".paragraph where doc_id = ? and page_number = 1", pdfId)).isEqualTo(1);
        assertThat(count("select 1 from " + schema + ".noun_phrase where doc_id = ? and lower_concept = 'transition plan'", pdfId)).isEqualTo(1);
        // Navigation lists the documents in upload order, with 2 and 1 paragraphs.
        mvc.perform(as(get("/folders/navigation").param("folderId", "" + folder)))
                .andExpect(jsonPath("$.documents[*].docName").value(contains("Proposal.docx", "rfp.pdf")))
                .andExpect(jsonPath("$.documents[*].paragraphCount").value(contains(2, 1)));

        // The copy gets its number before the extension and after a space, giving Proposal
        // (1).docx.
        assertThat(upload(folder, "Proposal.docx", docx)).containsEntry("docName", "Proposal (1).docx");
    }

    @Test
    void emptyInfectedAndUnsupportedFilesAndUnknownFoldersAreRefused() throws Exception {
        final int folder = createFolder("Bids", null);

        // Each refusal is a 400 with its own message, while an unknown folder id gives 404.
        send(folder, "empty.docx", new byte[0]).andExpect(status().isBadRequest()).andExpect(content().string("Document is Empty"));
        // The bytes are read as ISO-8859-1, so each char becomes one byte. The message only has to
        // mention the virus scan.
        send(folder, "notes.txt", EICAR.getBytes(StandardCharsets.ISO_8859_1)).andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("virus scan")));
        send(folder, "tool.exe", new byte[]{1}).andExpect(status().isBadRequest()).andExpect(content().string("File type not supported"));
        send(-5, "notes.txt", new byte[]{'a'}).andExpect(status().isNotFound());
        // None of the refused uploads left a row in documents for the folder.
        assertThat(count("select 1 from documents where folder_id = ?", folder)).isZero();
    }

    private ResultActions send(final int folderId, final String name, final byte[] content) throws Exception {
        // The folder id goes into the path, and the part must be named file.
        return mvc.perform(as(multipart("/folders/{id}/upload", folderId).file(new MockMultipartFile("file", name, null, content))));
    }
}
