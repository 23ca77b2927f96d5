/*
 * Drives the SharePoint REST endpoints through MockMvc against an HTTPS SharePoint stub loaded by
 * reflection, which serves ../stubs/sharepoint, plus a virus-scan server from Main. Before each
 * test it re-seeds workspace 9301, user sp-user and the admin settings. Most tests then sign in
 * through authorize(): /sharepoint/authorization gives the stub's login URL, a request to that URL
 * without following redirects gives the callback with code and state, and replaying the callback
 * through MockMvc stores the tokens in the shared MockHttpSession. Every later request carries
 * that session.
 */
package com.calvitra.collection.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.repository.SharepointSettingsRepository;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.stubs.Main;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The SharePoint endpoints against the HTTPS SharePoint stand-in serving stubs/sharepoint. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "sp-user", roles = {"USER", "SYSTEM_ADMIN", "USER_ADMIN"})
class SharepointControllerTest {

    // This path is relative to the working directory, so tests must run from the module directory
    // for the stub and the hash check to find the files.
    private static final Path TREE = Path.of("../stubs/sharepoint");
    private static HttpsServer stub;
    private static HttpServer scanner;

    @Autowired private MockMvc mvc;
    @Autowired private DSLContext dsl;
    @Autowired private ObjectMapper json;
    @Autowired private SharepointSettingsRepository settingsRepository;

    // JUnit makes a new test instance per test method by default, so each test starts with an
    // empty session holding no tokens.
    private final MockHttpSession session = new MockHttpSession();
    private String host;

    @DynamicPropertySource
    static void stubLogin(final DynamicPropertyRegistry registry) throws Exception {
        // Reflection keeps this class free of a compile-time reference to SharepointStub. Starting
        // the stub inside the @DynamicPropertySource method means the login URL property carries
        // the real port before the context starts.
        stub = (HttpsServer) Class.forName("com.calvitra.stubs.SharepointStub")
                .getMethod("start", int.class, Path.class).invoke(null, 0, TREE);
        registry.add("sharepoint.login.microsoft.url", () -> "https://127.0.0.1:" + stub.getAddress().getPort() + "/login");
        scanner = Main.start(0);
        registry.add("virusscan.url", () -> "http://127.0.0.1:" + scanner.getAddress().getPort() + "/virusscan/scan");
    }

    @AfterAll
    static void stopStub() {
        // Both servers are static, so they are stopped once, after all tests of the class.
        stub.stop(0);
        scanner.stop(0);
    }

    @BeforeEach
    void userAndSettings() throws Exception {
        // ON CONFLICT DO NOTHING lets the seed run before every test, since rows from earlier
        // tests stay in the database.
        dsl.execute("INSERT INTO workspaces (id, name) VALUES (9301, 'sp') ON CONFLICT DO NOTHING");
        dsl.execute("INSERT INTO users (user_name, default_workspace) VALUES ('sp-user', 9301) ON CONFLICT DO NOTHING");
        dsl.execute("INSERT INTO user_workspaces (user_name, workspace_id) VALUES ('sp-user', 9301) ON CONFLICT DO NOTHING");
        host = "127.0.0.1:" + stub.getAddress().getPort();
        // The settings are saved under "admin" before each test, so endpoints that need them find
        // them whether or not a test posts its own.
        settingsRepository.save("admin", settings());
    }

    @Test
    void savesReadsAndTestsTheSettings() throws Exception {
        final String body = json.writeValueAsString(settings());
        mvc.perform(post("/sharepoint/save").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());
        mvc.perform(get("/sharepoint/settings")).andExpect(content().json(body));
        mvc.perform(get("/sharepoint/enabled")).andExpect(content().string("true"));
        // The test endpoint answers with an authorize URL built from tenant-1 and client-1 on the
        // stub's host. authenticated stays false because no callback has been replayed into this
        // session.
        mvc.perform(post("/sharepoint/cloud/test").with(csrf()).session(session).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.url").value(org.hamcrest.Matchers.startsWith(
                        "https://" + host + "/login/tenant-1/oauth2/v2.0/authorize?client_id=client-1&response_type=code")))
                .andExpect(jsonPath("$.authenticated").value(false));
        // With no tokens in the session, the check endpoint answers 500. This differs from the 401
        // that /sharepoint/sites gives in answers401WhenTheSessionHoldsNoToken.
        mvc.perform(get("/sharepoint/cloud/check").session(session)).andExpect(status().isInternalServerError());
    }

    @Test
    void authorizesThenRefreshesAnExpiredTokenAndRetries() throws Exception {
        authorize();
        mvc.perform(get("/sharepoint/check").session(session)).andExpect(content().string("User is authenticated"));
        // Replacing the access token with a value the stub does not know makes the next call need
        // a refresh. The list still succeeding, and the session token changing, show that the
        // refresh and retry happened.
        session.setAttribute(ConnectorService.ACCESS_TOKEN, "expired-token");
        mvc.perform(get("/sharepoint/sites").param("limit", "1").session(session))
                .andExpect(jsonPath("$.sites.length()").value(1));
        assertThat(session.getAttribute(ConnectorService.ACCESS_TOKEN)).isNotEqualTo("expired-token");
    }

    @Test
    void browsesSitesLibrariesFoldersAndFilesAndPinsASite() throws Exception {
        authorize();
        final JsonNode first = read(get("/sharepoint/sites").param("limit", "1"));
        // The second page is requested with the first page's nextSkipToken. With limit 1 and two
        // sites, the two pages must together hold contracts and proposals, in either order, and
        // the second reports hasMore false.
        final JsonNode second = read(get("/sharepoint/sites").param("limit", "1").param("nextSkipToken", first.get("nextSkipToken").asText()));
        assertThat(List.of(first.at("/sites/0/name").asText(), second.at("/sites/0/name").asText()))
                .containsExactlyInAnyOrder("contracts", "proposals");
        assertThat(second.get("hasMore").asBoolean()).isFalse();

        mvc.perform(site(get("/sharepoint/collections"))).andExpect(jsonPath("$[*].path").value(
                org.hamcrest.Matchers.containsInAnyOrder("/Shared Documents", "/Templates")));
        mvc.perform(site(get("/sharepoint/folders")).param("path", "/Shared Documents")).andExpect(jsonPath("$[*].path").value(
                org.hamcrest.Matchers.containsInAnyOrder("/Shared Documents/Past Performance", "/Shared Documents/Pricing")));
        final JsonNode files = read(site(get("/sharepoint/files")).param("path", "/Shared Documents/Past Performance"));
        assertThat(files.size()).isEqualTo(2);
        final byte[] content = Files.readAllBytes(TREE.resolve("proposals/Shared Documents/Past Performance").resolve(files.at("/0/name").asText()));
        // The hash the endpoint reports must equal the lowercase hex SHA-256 of the same file on
        // disk, which ties the listing to the stub's tree.
        assertThat(files.at("/0/hash").asText()).isEqualTo(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)));

        // Site order across pages is not fixed, so the proposals site id is taken from whichever
        // page returned it.
        final String siteId = (first.at("/sites/0/name").asText().equals("proposals") ? first : second).at("/sites/0/id").asText();
        mvc.perform(put("/sharepoint/sites/" + siteId + "/pin").with(csrf()).session(session))
                .andExpect(jsonPath("$[0].path").value("/sites/proposals"));
        mvc.perform(delete("/sharepoint/sites/" + siteId + "/pin").with(csrf())).andExpect(status().isNoContent());
        // The first unpin answers 204. The same delete again answers 400 because the site is no
        // longer pinned.
        mvc.perform(delete("/sharepoint/sites/" + siteId + "/pin").with(csrf())).andExpect(status().isBadRequest());
    }

    @Test
    void searchesWithFiltersPageByPage() throws Exception {
        authorize();
        assertThat(searchAll("cybersecurity")).containsExactlyInAnyOrder("Capability Statement.txt", "VA Cloud Migration.txt",
                "Labor Rates.csv", "Contract Terms.txt");
        // Both sides of an OR keep the paging and the item type.
        assertThat(searchAll("Navy OR Migration")).containsExactlyInAnyOrder("Capability Statement.txt", "Navy Help Desk.txt", "VA Cloud Migration.txt");
        // A dateTo far in the past excludes every file, so the result list is empty.
        mvc.perform(get("/sharepoint/search").param("itemTypes", "file").param("dateTo", "2000-01-01T00:00:00Z").session(session))
                .andExpect(jsonPath("$.results.length()").value(0));
    }

    private List<String> searchAll(final String search) throws Exception {
        final List<String> names = new ArrayList<>();
        // Paging starts at offset 0. Each request asks for at most one result and continues from
        // the returned pagination.nextStartRow, until that value is "-1".
        String offset = "0";
        while (!"-1".equals(offset)) {
            final JsonNode page = read(get("/sharepoint/search").param("search", search).param("itemTypes", "file")
                    .param("limit", "1").param("offset", offset));
            page.get("results").forEach(r -> {
                // Each result on each page must be of type file, which shows the itemTypes filter
                // holds on every page.
                assertThat(r.path("type").asText()).isEqualTo("file");
                names.add(r.get("name").asText());
            });
            offset = page.at("/pagination/nextStartRow").asText();
        }
        return names;
    }

    @Test
    void aQueuedSharepointFileIsFetchedOnceItsFlowIsFollowedAndAnalysedIntoTheFolder() throws Exception {
        authorize();
        // The folder is created over HTTP, and its id is where the queued file must end up.
        final int folder = read(post("/folders/create").param("name", "SharePoint intake").with(csrf())).get("id").asInt();
        final JsonNode file = read(site(get("/sharepoint/files")).param("path", "/Shared Documents/Past Performance")).get(0);
        // The queue body names the file by name, hash, site host, site path and file path, with
        // source SHAREPOINT. These values are copied from the file listing just read.
        final String queue = json.writeValueAsString(Map.of("folderId", folder, "files", List.of(Map.of(
                "fileName", file.get("name").asText(), "hash", file.get("hash").asText(), "fileSourceEnum", "SHAREPOINT",
                "siteHost", host, "sitePath", "/sites/proposals", "filePath", file.get("filePath").asText()))));
        final JsonNode queued = read(post("/document/queue").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(queue));
        assertThat(queued.get("sharepointFiles").get(0).asText()).isEqualTo(file.get("name").asText());

        // The test name says the file is fetched once its flow is followed, so this stream connect
        // comes before the status is polled.
        mvc.perform(get("/document/queue/stream/connect").param("flowId", queued.get("flowId").asText()).session(session));
        String status = null;
        // Polls the document_queue row up to 200 times at 100 ms intervals, about 20 seconds. It
        // stops early on COMPLETED or FAILED, and the assertion then demands COMPLETED.
        for (int i = 0; i < 200 && !"COMPLETED".equals(status) && !"FAILED".equals(status); i++) {
            Thread.sleep(100);
            status = dsl.fetchValue("select processing_status from document_queue where flow_id = ?", queued.get("flowId").asText()).toString();
        }
        assertThat(status).isEqualTo("COMPLETED");
        // The folder must list exactly one document, named after the SharePoint file.
        mvc.perform(get("/folders/navigation").param("folderId", "" + folder).session(session))
                .andExpect(jsonPath("$.documents[*].docName").value(org.hamcrest.Matchers.contains(file.get("name").asText())));
    }

    @Test
    void answers401WhenTheSessionHoldsNoToken() throws Exception {
        // A session without a token makes the sites endpoint answer 401 with error
        // SHAREPOINT_AUTH_REQUIRED.
        mvc.perform(get("/sharepoint/sites").session(session))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("SHAREPOINT_AUTH_REQUIRED"));

        // A code that comes back without the state this session was given stores no tokens.
        final URI callback = login();
        // The regex cuts the query from "&state=" to its end. For example, code=abc&state=xyz
        // becomes code=abc. The callback still redirects to /, but stores no tokens, as the 401
        // that follows shows.
        mvc.perform(get(callback.getPath() + "?" + callback.getRawQuery().replaceFirst("&state=.*", "")).session(session))
                .andExpect(redirectedUrl("/"));
        mvc.perform(get("/sharepoint/sites").session(session)).andExpect(status().isUnauthorized());
    }

    /** The browser's part of the sign-in: the stand-in's login page redirects with a code and the state to the callback. */
    private URI login() throws Exception {
        final String url = read(get("/sharepoint/authorization").param("returnUrl", "/collections")).get("url").asText();
        // Redirects are not followed, so the stub's login answer is not visited further. Its
        // Location header is the callback URL carrying code and state.
        final HttpURLConnection login = (HttpURLConnection) URI.create(url).toURL().openConnection();
        login.setInstanceFollowRedirects(false);
        return URI.create(login.getHeaderField("Location"));
    }

    private void authorize() throws Exception {
        final URI callback = login();
        // Replaying the full query with the session stores the tokens. The redirect goes to the
        // returnUrl /collections that login() requested.
        mvc.perform(get(callback.getPath() + "?" + callback.getRawQuery()).session(session))
                .andExpect(redirectedUrl("/collections"));
    }

    private MockHttpServletRequestBuilder site(final MockHttpServletRequestBuilder request) {
        // Every site-scoped call targets the proposals site on the stub's host and carries the
        // shared session.
        return request.param("siteHost", host).param("sitePath", "/sites/proposals").session(session);
    }

    private JsonNode read(final MockHttpServletRequestBuilder request) throws Exception {
        // Each read adds the shared session and requires 200, so a failing endpoint fails the test
        // at this point.
        return json.readTree(mvc.perform(request.session(session)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    private SharepointSettings settings() {
        // The site URL includes the stub's real port through host, so settings() may only be
        // called after userAndSettings has set host.
        return new SharepointSettings("tenant-1", "client-1", "secret-1", "https://" + host,
                "http://localhost/sharepoint/callback", true);
    }
}
