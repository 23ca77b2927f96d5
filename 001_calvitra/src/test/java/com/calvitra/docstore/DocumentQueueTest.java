/*
 * Drives the document queue end to end over HTTP and checks the results in the database and on the
 * server-sent event stream. A client first announces files with their SHA-256 hashes and gets a
 * flow id. It then opens the stream for that flow with follow and uploads the content, which is
 * matched to the announcement by hash. The tests poll, because processing happens after the HTTP
 * answer: awaitEvent re-reads the growing stream body, and loops re-count queue rows. Editor
 * uploads through the opportunity route take the same queue and report on the same kind of stream.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

@AutoConfigureMockMvc
class DocumentQueueTest extends DocStoreTestSupport {

    /**
     * One shared mapper, used both to build the queue request bodies and to read the flowId out of
     * JSON answers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    MockMvc mvc;

    /**
     * Two local files are announced, streamed, uploaded, stored and counted. The same announcement
     * is then sent again, to show that content already stored is not asked for twice.
     */
    @Test
    void queuedLocalFilesSentForTheirFlowAreAnalysedIntoTheFolderAndListedInTheUsersStatus() throws Exception {
        final int folder = createFolder("Inbox", null);
        // The sow document gives the worked numbers checked later: two paragraphs of 6 and 4
        // words, so 10 words in all.
        final byte[] sow = docx("The contractor shall maintain the radar.", "It is tested yearly.");
        final byte[] terms = docx("Payment is due monthly.");
        // Each announced file carries its name, the hex SHA-256 of its bytes and the LOCAL source.
        // Only the hash ties a later upload to its entry.
        final String queue = JSON.writeValueAsString(Map.of("folderId", folder, "files", List.of(
                Map.of("fileName", "sow.docx", "hash", DigestUtils.sha256Hex(sow), "fileSourceEnum", "LOCAL"),
                Map.of("fileName", "terms.docx", "hash", DigestUtils.sha256Hex(terms), "fileSourceEnum", "LOCAL"))));

        // The answer lists under localFiles the names whose content the server still needs, in the
        // announced order, and it also carries the flow id used to open the stream.
        final String answer = mvc.perform(as(post("/document/queue").contentType(MediaType.APPLICATION_JSON).content(queue)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.localFiles").value(contains("sow.docx", "terms.docx")))
                .andReturn().getResponse().getContentAsString();
        // The stream is opened before any content is sent, so the events for the queueing and the
        // uploads are all written to this response.
        final MvcResult client = follow(JSON.readTree(answer).get("flowId").asText());
        for (byte[] content : List.of(sow, terms)) {
            // The part's file name is deliberately unrelated to the announced names, because
            // content is matched by hash. Each upload is answered 202 before it has been stored.
            mvc.perform(as(multipart("/document/queue/upload").file(new MockMultipartFile("file", "any name", null, content))))
                    .andExpect(status().isAccepted());
        }

        // stored one at a time (the workspace's advisory lock): both are in the folder's statistics
        for (int i = 0; i < 200 && count("select 1 from document_queue where folder_id = ? and processing_status = 'COMPLETED'", folder) < 2; i++) {
            Thread.sleep(100);
        }
        // The completion event names the folder that the documents were stored into.
        assertThat(awaitEvent(client, "document-completed-event")).contains("\"folderId\":" + folder);
        // Besides the completion, the stream has already carried the queued event and an
        // upload-progress event.
        assertThat(client.getResponse().getContentAsString()).contains("event:documents-queued-event", "event:upload-chunk-in-progress-event");
        // Folder statistics for sow.docx: 2 paragraphs and 10 words, matching the two sentences
        // given to docx.
        mvc.perform(as(get("/folders/navigation").param("folderId", "" + folder)))
                .andExpect(jsonPath("$.documents[*].docName").value(containsInAnyOrder("sow.docx", "terms.docx")))
                .andExpect(jsonPath("$.documents[?(@.docName == 'sow.docx')].paragraphCount").value(contains(2)))
                .andExpect(jsonPath("$.documents[?(@.docName == 'sow.docx')].wordCount").value(contains(10)));
        // Re-announcing identical hashes now asks for nothing, since both contents are already
        // held.
        mvc.perform(as(post("/document/queue").contentType(MediaType.APPLICATION_JSON).content(queue)))
                .andExpect(jsonPath("$.localFiles").isEmpty());
        // The user's queue status lists both entries as completed.
        mvc.perform(as(get("/document/queue/status"))).andExpect(jsonPath("$[*].status").value(contains("COMPLETED", "COMPLETED")));
    }

    @Test
    void anUnknownFolderAndContentNobodyAnnouncedAreRefused() throws Exception {
        // A folder id that does not exist is refused with 400 and a message naming the id, even
        // when the file list is empty.
        mvc.perform(as(post("/document/queue").contentType(MediaType.APPLICATION_JSON)
                .content("{\"folderId\":-5,\"files\":[]}"))).andExpect(status().isBadRequest())
                .andExpect(content().string("Folder -5 does not exist"));
        // Content whose hash no pending announcement holds is refused rather than stored.
        mvc.perform(as(multipart("/document/queue/upload").file(new MockMultipartFile("file", "x.docx", null, docx("Unannounced.")))))
                .andExpect(status().isBadRequest()).andExpect(content().string(startsWith("No queued file awaits content of hash")));
    }

    @Test
    void anEditorUploadIsAnalysedIntoParagraphsAndItsCompletionReachesTheFlowStream() throws Exception {
        // The second paragraph starts with the section number 1.1, which the analysis is expected
        // to split out.
        final String flowId = upload("Scope", "Scope of work", "1.1 The contractor shall maintain the radar. It is tested yearly.");
        final MvcResult client = follow(flowId);

        // The completion event carries the document's title as its name.
        assertThat(awaitEvent(client, "document-completed-event")).contains("\"name\":\"Scope\"");
        // Reads the id of the stored document from the finished queue row of this flow.
        final int document = dsl.fetchOne("select nextgen_document_id from document_queue where flow_id = ? and processing_status = 'COMPLETED'",
                flowId).get(0, Integer.class);
        // Paragraphs come back in index order. The heading has no section number, while the
        // numbered paragraph keeps its full text and records 1.1.
        assertThat(dsl.fetch("select stats->>'text', stats->>'sectionNumber' from nextgen_document_paragraph where nextgen_document_id = ?"
                + " order by \"index\"", document).map(r -> r.get(0) + " | " + r.get(1))).containsExactly("Scope of work | null",
                "1.1 The contractor shall maintain the radar. It is tested yearly. | 1.1");
        // 13 = 3 + 6 + 4: the heading and the two sentences, so the leading 1.1 is not counted as
        // a word.
        assertThat(dsl.fetchValue("select analysis->'sentenceStatistics'->>'wordCount' from nextgen_document where id = ?", document))
                .isEqualTo("13");
    }

    @Test
    void aDocumentWithoutTextEndsFailedWithAFailedEvent() throws Exception {
        // A single whitespace-only paragraph leaves nothing to analyse.
        final String flowId = upload("Blank", " ");

        assertThat(awaitEvent(follow(flowId), "document-file-failed-event")).contains("No text could be read");
        // The status history, ordered by timestamp, shows exactly one QUEUED row and then FAILED
        // with the message naming the title.
        assertThat(dsl.fetch("select s.status, s.error_description from document_queue_status s join document_queue q on q.id = s.document_queue_id"
                + " where q.flow_id = ? order by s.status_timestamp", flowId).map(r -> r.get(0) + ": " + r.get(1)))
                .containsExactly("QUEUED: null", "FAILED: No text could be read from document 'Blank'");
    }

    /** Uploads a .docx of the paragraphs to a new opportunity's editor; returns the flow id answered. */
    private String upload(final String title, final String... paragraphs) throws Exception {
        // Each call creates a fresh opportunity in the test workspace to upload against.
        final int opportunity = dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Radar') returning id", workspaceId)
                .get(0, Integer.class);
        // Builds a real .docx, one paragraph per argument, so the server parses genuine Word
        // content.
        final WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        for (String p : paragraphs) {
            pkg.getMainDocumentPart().addParagraphOfText(p);
        }
        final ByteArrayOutputStream docx = new ByteArrayOutputStream();
        pkg.save(docx);
        // The user with role USER and the CSRF token are attached directly here rather than
        // through as.
        final String answer = mvc.perform(multipart("/nextgen/document-editors/opportunity/upload")
                        .file(new MockMultipartFile("file", title + ".docx", "application/octet-stream", docx.toByteArray()))
                        .param("opportunityId", String.valueOf(opportunity)).param("title", title).param("source", "LOCAL")
                        .with(user(USER).roles("USER")).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The editor route answers with the flow id, just as the queue route does.
        return JSON.readTree(answer).get("flowId").asText();
    }

    private MvcResult follow(final String flowId) throws Exception {
        // The stream request must start asynchronously. The returned MvcResult keeps its response
        // open, and its body grows as events are written.
        return mvc.perform(get("/document/queue/stream/connect").param("flowId", flowId).with(user(USER).roles("USER")))
                .andExpect(request().asyncStarted()).andReturn();
    }

    /** The data of the stream's first event of that name, waited for up to 20 seconds. */
    private static String awaitEvent(final MvcResult client, final String event) throws Exception {
        // 200 tries at 100 ms each give the 20 second limit.
        for (int i = 0; i < 200; i++) {
            // Only events already ended by a blank line: the data is written after the event line.
            final String content = client.getResponse().getContentAsString();
            // If no blank line has been written yet, lastIndexOf gives -1, the prefix is empty and
            // nothing matches. The kept trailing newline ends the last complete event.
            for (String e : content.substring(0, content.lastIndexOf("\n\n") + 1).split("\n\n")) {
                // The trailing newline makes the match exact, so an event whose name merely starts
                // with the wanted one is not taken.
                if (e.contains("event:" + event + "\n")) {
                    // Returns everything after the first data: prefix of that event, without the
                    // five characters of data:.
                    return e.substring(e.indexOf("data:") + 5);
                }
            }
            Thread.sleep(100);
        }
        // The failure shows the whole stream body so far, to show which events did arrive.
        throw new AssertionError("no " + event + " in " + client.getResponse().getContentAsString());
    }
}
