/*
 * Exercises organisation profiles, the OCDS search and saved filters through MockMvc against the
 * full Spring context. Before the context starts, publishers writes two OCDS record files into a
 * temporary directory, sets ocds.root to it, and starts an HTTP server whose base URL is
 * registered for the Find a Tender and intercom endpoints. The server is stopped once all tests
 * have run. Before each test, signInToANewWorkspace creates a fresh workspace and user, so
 * profiles, synced records, tracked opportunities and filters from one test never reach another.
 * The json and body helpers attach that user and a CSRF token, and body also requires a 200
 * response.
 */
package com.calvitra.nextgen;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.stubs.Main;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Organisation profiles, the OCDS search and saved filters over HTTP (issue 29), each user in a workspace of its own. */
@SpringBootTest
@AutoConfigureMockMvc
class ProfilesOcdsSearchAndFiltersTest {
    /**
     * Static because writeRecord writes here both from the static property source and later from a
     * test. The later write replaces an existing record file.
     */
    private static Path root;
    private static HttpServer server;

    @Autowired private MockMvc mvc;
    @Autowired private DSLContext dsl;
    /**
     * Replaced before every test, so each test acts as its own newly created user.
     */
    private RequestPostProcessor signedIn;

    @DynamicPropertySource
    static void publishers(DynamicPropertyRegistry registry) throws IOException {
        root = Files.createTempDirectory("ocds");
        Files.createDirectories(root.resolve("find-a-tender"));
        writeRecord("Quokka roof repairs", "45261000", "r-1");
        writeRecord("Quokka bridge inspection", "71631000", "s-1");
        // Set before Main.start, so the property is already present when the server starts.
        System.setProperty("ocds.root", root.toString());
        // Started on port 0, so the real port is read back from the server's bound address below
        // rather than fixed in advance.
        server = Main.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        registry.add("opportunity.datasource.ocds.find-a-tender.base-url", () -> base + "/ocds/find-a-tender");
        registry.add("intercom.api.url", () -> base + "/intercom");
    }

    @AfterAll
    static void stop() {
        // A delay of zero stops the server at once.
        server.stop(0);
    }

    /** One record of the Find a Tender stand-in, ocid ocds-h6vhtk-29 + the release id's letter. */
    private static void writeRecord(String title, String cpv, String releaseId) throws IOException {
        // Only the first character of the release id is used. "r-1" and "r-2" both give ocid
        // ocds-h6vhtk-29r and the file r.json, so a second release with the same letter overwrites
        // the first.
        String ocid = "ocds-h6vhtk-29" + releaseId.charAt(0);
        // Built by plain concatenation, so title and cpv must not contain quotes or backslashes.
        // The date is the current UTC time.
        String release = "{\"ocid\":\"" + ocid + "\",\"id\":\"" + releaseId + "\",\"date\":\"" + OffsetDateTime.now(ZoneOffset.UTC)
                + "\",\"tag\":[\"tender\"],\"buyer\":{\"id\":\"GB-1\",\"name\":\"Kent County Council\"},\"tender\":{\"title\":\""
                + title + "\",\"classification\":{\"id\":\"" + cpv + "\"},\"documents\":[{\"id\":\"d1\"}]}}";
        // Wraps the single release in a record object keyed by the same ocid.
        Files.writeString(root.resolve("find-a-tender/" + releaseId.charAt(0) + ".json"), "{\"ocid\":\"" + ocid + "\",\"releases\":[" + release + "]}");
    }

    @BeforeEach
    void signInToANewWorkspace() {
        // The nanoTime suffix keeps workspace and user names distinct across tests.
        String name = "ws29-" + System.nanoTime();
        int ws = dsl.insertInto(WORKSPACES, WORKSPACES.NAME).values(name).returning(WORKSPACES.ID).fetchOne().getId();
        // The default workspace column is what ties this user to the new workspace.
        dsl.insertInto(USERS, USERS.USER_NAME, USERS.USER_PASS, USERS.DEFAULT_WORKSPACE).values(name, "{noop}x", ws).execute();
        // The mock principal carries the same name as the inserted row, so server-side lookups by
        // user name find it.
        signedIn = user(name).roles("USER");
    }

    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        // Spring Security requires a CSRF token on POST, PUT and DELETE. GET requests in these
        // tests attach only signedIn.
        return request.with(signedIn).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private String body(MockHttpServletRequestBuilder request) throws Exception {
        // Fails the test on any status other than 200, then returns the raw response text.
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void profilesAreSavedReadBackAndScoreTheWorkspacesOpportunities() throws Exception {
        // Only this opportunity's NAICS code 237310 matches the profile saved below. Its id is
        // kept so its score can be found later.
        int matching = JsonPath.read(body(json(post("/nextgen/opportunity/sam-gov"),
                "{\"title\":\"Runway lights\",\"customer\":\"Dept of Defense\",\"naicsCode\":\"237310\",\"status\":\"Active\"}")), "$.id");
        JsonPath.read(body(json(post("/nextgen/opportunity/sam-gov"),
                "{\"title\":\"Janitorial services\",\"customer\":\"GSA\",\"naicsCode\":\"561720\",\"status\":\"Active\"}")), "$.id");

        // An empty list counts as no field at all, so the request is rejected with this exact
        // message.
        mvc.perform(json(post("/nextgen/organisation/sam-gov"), "{\"naicsCodes\":[]}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("At least one field in organisation must be provided"));
        // contains checks both membership and order: department_agencies comes first, then
        // naics_codes.
        mvc.perform(json(post("/nextgen/organisation/sam-gov"), "{\"naicsCodes\":[\"237310\"],\"departmentAgencies\":[\"DEPT OF DEFENSE\"]}"))
                .andExpect(jsonPath("$.enabledFields", contains("department_agencies", "naics_codes")));
        mvc.perform(get("/nextgen/organisation/sam-gov").with(signedIn)).andExpect(jsonPath("$.naicsCodes", contains("237310")));
        // Filter expressions select by id or title. The matching opportunity scores "100" and the
        // janitorial one "0".
        mvc.perform(get("/nextgen/entities/allBestFit").with(signedIn))
                .andExpect(jsonPath("$[?(@.id == " + matching + ")].businessAlignmentScore").value("100"))
                .andExpect(jsonPath("$[?(@.title == 'Janitorial services')].businessAlignmentScore").value("0"));

        // Each source keeps its own profile shape. An empty uk-tender profile is rejected just as
        // the empty sam-gov one was.
        mvc.perform(json(post("/nextgen/organisation/ebuy"), "{\"agencies\":[\"VA\"],\"contractVehicles\":[\"MAS\"]}")).andExpect(status().isOk());
        mvc.perform(get("/nextgen/organisation/ebuy").with(signedIn)).andExpect(jsonPath("$.contractVehicles", contains("MAS")));
        mvc.perform(json(post("/nextgen/organisation/uk-tender"), "{}")).andExpect(status().isBadRequest());
    }

    @Test
    void ocdsRecordsAreSyncedSearchedScoredAndTracked() throws Exception {
        // Query string for the "r" record, reused for sync, read and track below.
        String a = "source=FIND_A_TENDER&ocid=ocds-h6vhtk-29r";
        // Both records are synced into this workspace before searching.
        mvc.perform(post("/nextgen/opportunitySearch/ocds/sync?" + a).with(signedIn).with(csrf())).andExpect(status().isOk());
        mvc.perform(post("/nextgen/opportunitySearch/ocds/sync?source=FIND_A_TENDER&ocid=ocds-h6vhtk-29s").with(signedIn).with(csrf()))
                .andExpect(status().isOk());
        // The CPV code matches only the roof repairs record.
        mvc.perform(json(post("/nextgen/organisation/uk-tender"), "{\"cpvCodes\":[\"45261000\"]}")).andExpect(status().isOk());

        // "quokka" finds both records: r scores 100 and s scores 0. profileDefined is true for
        // both because a uk-tender profile now exists.
        mvc.perform(json(post("/nextgen/opportunitySearch/ocds"), "{\"search\":\"quokka\"}"))
                .andExpect(jsonPath("$[?(@.ocid == 'ocds-h6vhtk-29r')].score").value(100))
                .andExpect(jsonPath("$[?(@.ocid == 'ocds-h6vhtk-29s')].score").value(0))
                .andExpect(jsonPath("$[*].profileDefined", contains(true, true)));
        // The summary returns a bare count. "quokka roof" matches only r, giving 1. Limiting to
        // CONTRACTS_FINDER gives 0 because both records came from FIND_A_TENDER.
        mvc.perform(json(post("/nextgen/opportunitySearch/ocds/summary"), "{\"search\":\"quokka roof\"}")).andExpect(content().string("1"));
        mvc.perform(json(post("/nextgen/opportunitySearch/ocds/summary"), "{\"search\":\"quokka\",\"source\":\"CONTRACTS_FINDER\"}"))
                .andExpect(content().string("0"));

        mvc.perform(get("/nextgen/opportunitySearch/ocds?" + a).with(signedIn))
                .andExpect(jsonPath("$.title").value("Quokka roof repairs")).andExpect(jsonPath("$.tender.documents[0].id").value("d1"))
                .andExpect(jsonPath("$.score.cpvCodeScore").value(100));
        // Tracking returns the new id as plain text. Calling it again returns the same id, so
        // repeated tracking does not create a second opportunity.
        int id = Integer.parseInt(body(get("/nextgen/opportunitySearch/ocds/track?" + a).with(signedIn)));
        mvc.perform(json(post("/nextgen/entities/allTracked"), "{}")).andExpect(jsonPath("$[*].id", hasItem(id)));
        mvc.perform(get("/nextgen/opportunitySearch/ocds/track?" + a).with(signedIn)).andExpect(content().string("" + id));

        // Overwrites r.json with a release under the same ocid. The resync must then pick up the
        // new title.
        writeRecord("Quokka roof and gutter repairs", "45261000", "r-2");
        mvc.perform(post("/nextgen/opportunitySearch/ocds/sync?" + a).with(signedIn).with(csrf())).andExpect(status().isOk());
        mvc.perform(get("/nextgen/opportunitySearch/ocds?" + a).with(signedIn)).andExpect(jsonPath("$.title").value("Quokka roof and gutter repairs"));

        // The nextgen advisor has no handler of OpportunityException: it leaves the request.
        assertThatThrownBy(() -> mvc.perform(get("/nextgen/opportunitySearch/ocds?source=FIND_A_TENDER&ocid=ocds-none").with(signedIn)))
                .hasCauseInstanceOf(OpportunityException.class);
    }

    @Test
    void filtersAreSavedListedByCategoryChangedAndDeleted() throws Exception {
        // A unique category keeps the listing below limited to this test's two filters.
        String category = "cat29-" + System.nanoTime();
        // criteria is itself a JSON string, so its quotes are escaped inside the outer JSON body.
        int id = Integer.parseInt(body(json(post("/nextgen/filters"),
                "{\"name\":\"Radar work\",\"category\":\"" + category + "\",\"source\":\"sam_gov\",\"criteria\":\"{\\\"search\\\":\\\"radar\\\"}\"}")));
        body(json(post("/nextgen/filters"), "{\"name\":\"Any\",\"category\":\"" + category + "\"}"));
        // The expected order is "Any" then "Radar work", which is not the order in which they were
        // created.
        mvc.perform(get("/nextgen/filters").param("category", category).with(signedIn)).andExpect(jsonPath("$[*].name", contains("Any", "Radar work")));
        // A partial update that sends only a name keeps the stored source. That source was sent as
        // "sam_gov" and comes back as SAM_GOV.
        mvc.perform(json(put("/nextgen/filters/" + id), "{\"name\":\"Radar upkeep\"}")).andExpect(jsonPath("$.source").value("SAM_GOV"));
        mvc.perform(get("/nextgen/filters/" + id).with(signedIn)).andExpect(jsonPath("$.name").value("Radar upkeep"));

        // A name of only whitespace counts as blank.
        mvc.perform(json(post("/nextgen/filters"), "{\"name\":\" \"}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("filter name must not be blank"));
        // A source that names no known value is a bad request.
        mvc.perform(json(post("/nextgen/filters"), "{\"name\":\"x\",\"source\":\"MARS\"}")).andExpect(status().isBadRequest());

        // After the delete, both a read and a second delete answer 404.
        mvc.perform(delete("/nextgen/filters/" + id).with(signedIn).with(csrf())).andExpect(status().isOk());
        mvc.perform(get("/nextgen/filters/" + id).with(signedIn)).andExpect(status().isNotFound());
        mvc.perform(delete("/nextgen/filters/" + id).with(signedIn).with(csrf())).andExpect(status().isNotFound());
    }
}
