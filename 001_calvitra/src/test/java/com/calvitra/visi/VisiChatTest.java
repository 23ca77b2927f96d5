/*
 * Exercises the VISI chat endpoints end to end over server-sent events. Each request runs through
 * the stream helper, and the events helper pulls out the data of one event name, so the test can
 * check clarification, progress, chunk and citation events. Covered are plain chat, chat over RAG
 * collections, chat over queued entity documents with and without the structured paragraph lookup,
 * and the document listing endpoints. Opportunity, proposal and queue rows are written straight
 * through jOOQ into the workspace the base class creates for each test.
 */
package com.calvitra.visi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

class VisiChatTest extends VisiTestSupport {

    @Test
    void asksForClarificationThenStreamsTheAnswer() throws Exception {
        RequestPostProcessor user = member("visi-chat");
        // The first request carries no clarification answers, so the stream must hold exactly one
        // clarification event and no answer chunks.
        String asked = stream(post("/visi/chat").with(user).content("{\"userPrompt\":\"Summarize our cloud hosting risks\"}"));
        List<String> clarification = events(asked, "visi-chat-clarification-event");
        assertThat(clarification).hasSize(1);
        assertThat(events(asked, "visi-chat-chunk-event")).isEmpty();
        // The blockId ties the answer to this clarification. It is sent back in the second request
        // together with the same prompt.
        String blockId = JsonPath.read(clarification.get(0), "$.blockId");
        List<String> questions = JsonPath.read(clarification.get(0), "$.questions[*].dimension");
        assertThat(questions).containsExactly("length", "format", "audience");

        // Only the length question is answered here, and the asserts expect progress events and
        // answer chunks from this request.
        String answered = stream(post("/visi/chat").with(user).content("""
                {"userPrompt":"Summarize our cloud hosting risks","clarificationAnswers":[
                 {"blockId":"%s","question":"How long should the answer be?","answer":"Brief"}]}""".formatted(blockId)));
        // Joining the data of all chunk events in order gives the answer text.
        String text = String.join("", events(answered, "visi-chat-chunk-event"));
        assertThat(events(answered, "visi-chat-progress-event")).contains("Planning your request...", "Composing answer...");
        assertThat(text).startsWith("Your message is mainly about").contains("cloud", "hosting");
    }

    @Test
    void refusesABlankPromptWithAnErrorEvent() throws Exception {
        // This request goes through mvc directly rather than stream, because stream expects
        // asynchronous processing to start. A whitespace-only prompt is answered at once with 400
        // and an error event in the event-stream body.
        mvc.perform(post("/visi/chat").with(member("visi-blank")).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .accept(MediaType.TEXT_EVENT_STREAM).content("{\"userPrompt\":\"  \"}"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(org.hamcrest.Matchers.containsString("event:visi-chat-error-event")))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("\"errorCode\":\"INVALID_REQUEST\"")));
    }

    @Test
    void answersFromCollectionsWithCitations() throws Exception {
        RequestPostProcessor owner = member("visi-rag");
        // The file holds two sentences. The asserts below expect the hosting sentence, followed by
        // the §1§ marker, both in the answer and as the cited chunk.
        int[] collection = collectionWithFile(owner, "bid.txt",
                "Cloud hosting runs in GovCloud regions with nightly backups.\nThe team delivers monthly status reports.");

        // The prompt already names a length, a format and an audience, the three dimensions the
        // first test is asked about, and this test expects answer chunks from this single request.
        String answered = stream(post("/visi/rag/chat").with(owner).content("""
                {"userPrompt":"Where does the cloud hosting run? Brief bullet list for executives.","collectionIds":[%d]}"""
                .formatted(collection[0])));
        assertThat(String.join("", events(answered, "visi-chat-chunk-event")))
                .contains("Cloud hosting runs in GovCloud regions with nightly backups. §1§");
        // Citation numbers in the text start at 1. The citations event lists them and, for each
        // number, the chunk text with the file name it came from.
        List<String> citations = events(answered, "visi-chat-citations-event");
        assertThat(citations).hasSize(1);
        assertThat((List<Integer>) JsonPath.read(citations.get(0), "$.citations")).containsExactly(1);
        assertThat((String) JsonPath.read(citations.get(0), "$.citationChunks[0].chunk.text")).contains("GovCloud");
        assertThat((String) JsonPath.read(citations.get(0), "$.citationChunks[0].chunk.metadata.fileName")).isEqualTo("bid.txt");
    }

    @Test
    void answersSectionQuestionsFromTheDocumentParagraphsWhenStructuredQueriesAreOn() throws Exception {
        RequestPostProcessor user = member("visi-structured");
        String hash = sha256("rfp".getBytes(StandardCharsets.UTF_8));
        int opportunity = dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Cloud') returning id", workspaceId)
                .get(0, Integer.class);
        int document = queued("RFP.pdf", "PDF", "OPPORTUNITY", opportunity, hash);
        // Each paragraph row holds its section number, an optional page number and its text as
        // JSON in stats. 3.1 is the paragraph the question does not name, 3.2 the one it does.
        dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", word_count, stats) values"
                + " (?, 1, 8, '{\"sectionNumber\":\"3.1\",\"text\":\"The contractor shall host the system in GovCloud.\"}'),"
                + " (?, 2, 9, '{\"sectionNumber\":\"3.2\",\"pageNumber\":4,\"text\":\"Offerors shall limit the technical volume to 20 pages.\"}')",
                document, document);
        // The flag turns on the structured paragraph lookup. It is a shared table row, so the
        // finally block removes it whether or not the asserts pass.
        dsl.execute("insert into feature_flags (name, enabled) values ('structured-paragraph-query', true)");
        try {
            // documentIds carries the document hash, not the nextgen document id that queued
            // returns.
            String answered = stream(post("/visi/rag/chat").with(user).content("""
                    {"userPrompt":"What does section 3.2 require of the technical volume? Brief bullet list for executives.",
                     "documentIds":["%s"]}""".formatted(hash)));
            assertThat(events(answered, "visi-chat-progress-event")).contains("Looking up specific details...");
            // The answer must quote the 3.2 paragraph with marker §1§ and leave out the 3.1 text,
            // and the cited chunk carries the section number taken from stats.
            assertThat(String.join("", events(answered, "visi-chat-chunk-event")))
                    .contains("Offerors shall limit the technical volume to 20 pages. §1§").doesNotContain("GovCloud");
            String citations = events(answered, "visi-chat-citations-event").get(0);
            assertThat((String) JsonPath.read(citations, "$.citationChunks[0].chunk.metadata.sectionNumber")).isEqualTo("3.2");
        } finally {
            dsl.execute("delete from feature_flags where name = 'structured-paragraph-query'");
        }
    }

    @Test
    void listsEntityDocumentsAndTheirIndexStatus() throws Exception {
        RequestPostProcessor user = member("visi-docs");
        // The indexed hash is that of the text collectionWithFile uploads to RAG below. The
        // pending hash never reaches RAG.
        String indexedText = "Past performance: three federal cloud migrations.";
        String indexed = sha256(indexedText.getBytes(StandardCharsets.UTF_8));
        String pending = sha256("not indexed".getBytes(StandardCharsets.UTF_8));
        int opportunity = dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Cloud') returning id", workspaceId)
                .get(0, Integer.class);
        int proposal = dsl.fetchOne("insert into proposal (workspace_id, opportunity_id) values (?, ?) returning id",
                workspaceId, opportunity).get(0, Integer.class);
        // The RFP belongs to the opportunity, and the Word and Excel files belong to the proposal
        // built on it. The Word and Excel rows share the pending hash.
        queued("RFP.pdf", "PDF", "OPPORTUNITY", opportunity, indexed);
        queued("Draft.docx", "Word", "PROPOSAL", proposal, pending);
        queued("Prices.xlsx", "Excel", "PROPOSAL", proposal, pending);
        collectionWithFile(user, "past.txt", indexedText);

        // The listing for the proposal must be exactly Draft.docx then RFP.pdf: the opportunity's
        // RFP is included, and Prices.xlsx is absent.
        mvc.perform(get("/visi/documents").param("entityType", "PROPOSAL").param("entityId", String.valueOf(proposal)).with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].name").value(org.hamcrest.Matchers.contains("Draft.docx", "RFP.pdf")));
        // Three hashes are asked for, but the map answer holds just two keys. The hash of bytes
        // {1}, known to neither queue nor collection, is missing, the uploaded text is INDEXED,
        // and the queued-only hash is NOT_FOUND.
        mvc.perform(get("/visi/documents/status").param("hashes", indexed, pending, sha256(new byte[] {1})).with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$['" + indexed + "']").value("INDEXED"))
                .andExpect(jsonPath("$['" + pending + "']").value("NOT_FOUND"));
    }

    @Test
    void answersFromADocumentTheAddInUploadedOnceTheQueueHasSentItToTheRagService() throws Exception {
        RequestPostProcessor user = member("visi-addin");
        int opportunity = dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Cloud') returning id", workspaceId)
                .get(0, Integer.class);
        // Builds a one-paragraph Word document in memory with docx4j, so the upload carries real
        // DOCX content.
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        pkg.getMainDocumentPart().addParagraphOfText("Cloud hosting runs in GovCloud regions with nightly backups.");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        pkg.save(docx);
        String flowId = JsonPath.read(mvc.perform(multipart("/nextgen/document-editors/opportunity/upload")
                        .file(new MockMultipartFile("file", "Hosting.docx", "application/octet-stream", docx.toByteArray()))
                        .param("opportunityId", String.valueOf(opportunity)).param("title", "Hosting").param("source", "ADDIN")
                        .with(user).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.flowId");
        // trim removes any padding around the stored hash, since the value is reused as a request
        // parameter and as a JSON key.
        String queued = "select trim(hash) from document_queue where flow_id = ? and processing_status = ?";
        // Polls up to 200 times at 100 ms, about 20 seconds, while the row is still QUEUED. If
        // processing has not finished by then, the fetchOne below finds no COMPLETED row and the
        // test fails.
        for (int i = 0; i < 200 && dsl.fetchOptional(queued, flowId, "QUEUED").isPresent(); i++) {
            Thread.sleep(100);
        }
        String hash = dsl.fetchOne(queued, flowId, "COMPLETED").get(0, String.class);

        // Once completed, the uploaded document is the only one listed for the opportunity and
        // reports INDEXED, so the chat below can answer from it by hash.
        mvc.perform(get("/visi/documents").param("entityType", "OPPORTUNITY").param("entityId", String.valueOf(opportunity)).with(user))
                .andExpect(jsonPath("$[*].hash").value(org.hamcrest.Matchers.contains(hash)));
        mvc.perform(get("/visi/documents/status").param("hashes", hash).with(user))
                .andExpect(jsonPath("$['" + hash + "']").value("INDEXED"));
        String answered = stream(post("/visi/rag/chat").with(user).content("""
                {"userPrompt":"Where does the cloud hosting run? Brief bullet list for executives.","documentIds":["%s"]}""".formatted(hash)));
        assertThat(String.join("", events(answered, "visi-chat-chunk-event"))).contains("GovCloud regions with nightly backups.");
    }

    /**
     * Inserts a nextgen_document and a document_queue row already in COMPLETED state for the given
     * entity, casting entityType to the document_entity_type enum, and returns the nextgen
     * document id.
     */
    private int queued(String name, String fileType, String entityType, int entityId, String hash) {
        int document = dsl.fetchOne("insert into nextgen_document (name, file_type) values (?, ?) returning id", name, fileType)
                .get(0, Integer.class);
        dsl.execute("insert into document_queue (name, hash, workspace_id, entity_type, entity_id, nextgen_document_id, processing_status)"
                + " values (?, ?, ?, ?::document_entity_type, ?, ?, 'COMPLETED')", name, hash, workspaceId, entityType, entityId, document);
        return document;
    }
}
