package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.docupload.FileUploadException;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

class FileUploadHelperTest extends DocStoreTestSupport {

    @Autowired
    FileUploadHelper fileUploadHelper;

    @Autowired
    ServletContext servletContext;

    private AsyncJob upload(final int folderId, final String name, final byte[] content) throws Exception {
        final AsyncJobStore store = (AsyncJobStore) servletContext.getAttribute("asyncJobStore");
        final long jobId = fileUploadHelper.processDocumentUpload(new MockMultipartFile("file", name, null, content), folderId, store);
        for (int i = 0; i < 200; i++) {
            final AsyncJob job = store.getJob(jobId, USER);
            if (job.getStatus() == AsyncJob.JobStatus.COMPLETE || job.getStatus() == AsyncJob.JobStatus.ERROR) {
                return job;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload job did not finish");
    }

    @Test
    void uploadJobStoresAndAnalysesADocxAndNumbersARepeatedName() throws Exception {
        final int folder = createFolder("Bids", null);
        final byte[] docx = docx("1. Technical Approach", "The contractor shall deliver a cloud migration plan. The cloud migration plan is final.");

        final AsyncJob job = upload(folder, "Proposal.docx", docx);

        assertThat(job.getStatus()).isEqualTo(AsyncJob.JobStatus.COMPLETE);
        assertThat(job.getMetaInfo()).containsEntry("docName", "Proposal.docx");
        final int docId = Integer.parseInt(job.getMetaInfo().get("vtid"));
        final String schema = "folder" + folder;
        assertThat(count("select 1 from " + schema + ".bigfile where id = ? and content = ?", docId, docx)).isEqualTo(1);
        assertThat(count("select 1 from " + schema + ".paragraph where doc_id = ?", docId)).isEqualTo(2);
        assertThat(dsl.fetchOne("select occurrences from " + schema + ".noun_phrase where doc_id = ? and concept = 'cloud migration plan'", docId)
                .get(0, Integer.class)).isEqualTo(2);
        assertThat(folderService.getFolderInfo(folder).getDocuments()).singleElement()
                .satisfies(d -> assertThat(d.getDocName()).isEqualTo("Proposal.docx"));

        final DocumentAnalysis analysis = DocumentAnalysis.mapRecordToDocumentAnalysis(
                dsl.fetchOne("select analysis from " + schema + ".document_analysis where doc_id = ?", docId).get(0, String.class));
        assertThat(analysis.getParagraph()).hasSize(2);
        assertThat(analysis.getParagraph().get(0).getSectionNumber()).isEqualTo("1.");
        assertThat(analysis.getSentenceStatistics().getSentenceCount()).isEqualTo(3);

        assertThat(upload(folder, "Proposal.docx", docx).getMetaInfo()).containsEntry("docName", "Proposal (1).docx");
    }

    @Test
    void theEicarTestFileIsRefused() throws Exception {
        final int folder = createFolder("Bids", null);

        assertThatThrownBy(() -> upload(folder, "notes.txt", EICAR.getBytes(StandardCharsets.ISO_8859_1)))
                .isInstanceOf(FileUploadException.class).hasMessageContaining("virus scan");
        assertThat(count("select 1 from documents where folder_id = ?", folder)).isZero();
    }

    @Test
    void bulkUploadAnalysesAPdfAndATextFile() throws Exception {
        final int folder = createFolder("Bids", null);
        final UploadedDocument pdf = uploaded(folder, "rfp.pdf", pdf("Offerors must describe the transition plan."));
        final UploadedDocument txt = uploaded(folder, "notes.txt", "Risks of the transition plan.\n\nStaffing plan.".getBytes(StandardCharsets.UTF_8));

        fileUploadHelper.processDocuments(List.of(pdf, txt));

        final String schema = "folder" + folder;
        assertThat(count("select 1 from " + schema + ".paragraph p join documents d on d.id = p.doc_id where d.name = 'rfp.pdf' and p.page_number = 1"))
                .isEqualTo(1);
        assertThat(count("select 1 from " + schema + ".noun_phrase where lower_concept = 'transition plan'")).isEqualTo(2);
        assertThat(count("select 1 from " + schema + ".paragraph p join documents d on d.id = p.doc_id where d.name = 'notes.txt'")).isEqualTo(2);
    }

    private UploadedDocument uploaded(final int folder, final String name, final byte[] content) throws Exception {
        final File file = File.createTempFile("upload", null);
        Files.write(file.toPath(), content);
        final UploadedDocument doc = new UploadedDocument();
        doc.setUploadedFile(file);
        doc.setWorkspaceId(workspaceId);
        doc.setUsername(USER);
        doc.setFolderId(folder);
        doc.setDocRef(name);
        return doc;
    }
}
