/*
 * Gives every VISI test one Spring context with MockMvc and jOOQ, and per test a fresh workspace
 * with AI settings saved through the settings endpoint. The helpers build on that state. member
 * joins users to workspaceId, collectionWithFile creates and uploads through the RAG endpoints as
 * such a member, and stream runs a chat request to its end. sha256 and events turn contents into
 * hashes and a stream into event data. The @BeforeEach method runs first, so settings and
 * workspace exist before any helper is called.
 */
package com.calvitra.visi;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.calvitra.LlmStandIn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.autoconfigure.web.servlet.MockMvcPrint;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Set-up of the VISI and RAG collection tests: the LLM and RAG stand-ins, streamed OpenAI settings
 * with RAG on, and a new workspace per test with its users. MockMvc prints nothing: printing reads
 * the response while the chat threads still write to it.
 */
@SpringBootTest
@AutoConfigureMockMvc(print = MockMvcPrint.NONE)
abstract class VisiTestSupport extends LlmStandIn {

    /**
     * Points the RAG API and virus scan URLs at HTTP_PORT from LlmStandIn on the local host. They
     * are registered before the context starts, so the beans read these values.
     */
    @DynamicPropertySource
    static void ragEndpoint(final DynamicPropertyRegistry registry) {
        registry.add("vt.rag.api.endpoint", () -> "http://127.0.0.1:" + HTTP_PORT + "/rag");
        registry.add("virusscan.url", () -> "http://127.0.0.1:" + HTTP_PORT + "/virusscan/scan");
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    DSLContext dsl;

    /**
     * Id of the workspace created for the current test. It is set before each test and read by
     * member, by queued documents and by direct inserts.
     */
    int workspaceId;

    @BeforeEach
    void settingsAndWorkspace() throws Exception {
        // Saved as a system admin: chat uses the OpenAI framework at openAiEndpoint() with
        // streaming, and RAG is on at the same local port with 5 retrieval snippets.
        mvc.perform(post("/genAiSettings/ai/save").with(user("admin").roles("SYSTEM_ADMIN")).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("""
                        {"enabled":true,"framework":"OPENAI","settings":{"endpoint":"%s","model":"gpt-4o","apiKey":"k"},
                         "streaming":true,"ragEnabled":true,"ragSettings":{"endpoint":"http://127.0.0.1:%d/rag","retrievalSnippetCount":5}}"""
                        .formatted(openAiEndpoint(), HTTP_PORT)))
                .andExpect(status().isOk());
        // A new workspace row is inserted before every test, and its generated id becomes
        // workspaceId.
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('visi') returning id").get(0, Integer.class);
    }

    /** A member of the test's workspace, with it as default workspace. */
    RequestPostProcessor member(final String name) {
        // The on-conflict inserts make this repeatable for a name that already exists. The update
        // moves the user's default workspace to the current one each time.
        dsl.execute("insert into users (user_name) values (?) on conflict do nothing", name);
        dsl.execute("update users set default_workspace = ? where user_name = ?", workspaceId, name);
        dsl.execute("insert into user_workspaces (user_name, workspace_id) values (?, ?) on conflict do nothing", name, workspaceId);
        return user(name).roles("USER");
    }

    /** Runs an event-stream request to its end and returns the stream. */
    String stream(final MockHttpServletRequestBuilder request) throws Exception {
        // Adds CSRF, a JSON content type and an event-stream Accept header, and fails unless the
        // controller started asynchronous processing.
        final MvcResult result = mvc.perform(request.with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.TEXT_EVENT_STREAM)).andExpect(request().asyncStarted()).andReturn();
        // Waits up to 20 000 ms for the asynchronous result. Spring's getAsyncResult throws if the
        // result is not set in that time, so the content read below is complete.
        result.getAsyncResult(20_000);
        // The body is read as UTF-8 so that non-ASCII text, such as the § citation markers,
        // decodes correctly.
        return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** Creates a collection of the user with the text file, uploaded in two chunks; returns its id and the document's id. */
    int[] collectionWithFile(final RequestPostProcessor owner, final String fileName, final String text) throws Exception {
        final byte[] content = text.getBytes(StandardCharsets.UTF_8);
        final String hash = sha256(content);
        final String created = mvc.perform(post("/rag/collection").with(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"collectionName\":\"Bids\",\"files\":[{\"fileName\":\"%s\",\"fileHash\":\"%s\"}]}".formatted(fileName, hash)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        final int collectionId = JsonPath.read(created, "$.collectionId");
        final int documentId = JsonPath.read(created, "$.documents[0].ragDocumentId");
        // Read as Number because JsonPath may hand back an Integer or a Long, and the id is only
        // passed on as text.
        final Number uploadId = JsonPath.read(created, "$.fileUploadId");
        // The content is split into two chunks at the middle byte. The 41-byte text of
        // RagCollectionTest gives half 20, so chunk 0 is bytes 0 to 19 and chunk 1 is bytes 20 to
        // 40.
        final int half = content.length / 2;
        for (int i = 0; i < 2; i++) {
            final byte[] chunk = java.util.Arrays.copyOfRange(content, i == 0 ? 0 : half, i == 0 ? half : content.length);
            mvc.perform(multipart("/rag/upload/chunk").file(new MockMultipartFile("file", fileName, "text/plain", chunk))
                            .param("fileHash", hash).param("fileName", fileName).param("chunkIndex", String.valueOf(i))
                            .param("ragDocumentId", String.valueOf(documentId)).param("collectionName", "Bids")
                            .param("collectionId", String.valueOf(collectionId)).param("fileUploadId", uploadId.toString())
                            .with(owner).with(csrf()))
                    .andExpect(status().isOk());
        }
        return new int[] {collectionId, documentId};
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest, 64 characters, in the form the tests send
     * as fileHash and as document hash.
     */
    static String sha256(final byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    /**
     * Splits the stream on blank lines into events, keeps those with an event:<name> line, and
     * returns everything after the first data: in each. Matching the trailing newline stops a name
     * from matching a longer one that starts with it. For example, event:visi-chat-chunk-event
     * followed by data:Hi yields Hi.
     */
    static List<String> events(final String stream, final String name) {
        return java.util.Arrays.stream(stream.split("\n\n")).filter(e -> e.contains("event:" + name + "\n"))
                .map(e -> e.substring(e.indexOf("data:") + 5)).toList();
    }
}
