/*
 * Checks that SamGovDatasetIngestService pulls the latest dataset from the fetcher server, stores
 * its rows and records the dataset date. It also checks that a dataset already ingested is
 * skipped, and that the opportunitySearch routes then find the stored notices. The server is
 * started inside the @DynamicPropertySource method, which runs before the Spring context is built,
 * so the fetcher URL and token properties point at its real port. The finally block empties both
 * tables even when an assertion fails.
 */
package com.calvitra.opportunitiesfetcher;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.SAM_GOV_INGEST_STATE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.calvitra.stubs.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** A SAM.gov dataset of the fetcher stand-in ingested into the SAM.gov search, which then finds its notices. */
@SpringBootTest
@AutoConfigureMockMvc
class SamGovDatasetIngestTest {
    private static HttpServer server;

    @Autowired private SamGovDatasetIngestService ingestService;
    @Autowired private DSLContext dsl;
    @Autowired private MockMvc mvc;

    @DynamicPropertySource
    static void fetcher(DynamicPropertyRegistry registry) throws IOException {
        // A fresh temporary folder holds a single dataset, so the latest one is unambiguous.
        Path root = Files.createTempDirectory("fetcher");
        Path datasets = Files.createDirectories(root.resolve("sam-gov/datasets"));
        // There are two notices. The first has a quoted title containing a comma and timestamps
        // with offsets. The second leaves set-aside, deadline, link and description empty and is
        // not active.
        Files.writeString(datasets.resolve("2026-12-14.csv"), """
                NoticeId,Title,Sol#,Department/Ind.Agency,Sub-Tier,PostedDate,Type,SetASide,ResponseDeadLine,NaicsCode,Active,Link,Description
                f1a2,"Runway lighting, phase 2",FA-26-01,DEPT OF DEFENSE,DEPT OF THE AIR FORCE,2026-12-10 09:15:00.123-05,Solicitation,Total Small Business,2027-01-12T14:00:00-05:00,237310,Yes,https://sam.gov/opp/f1a2/view,Replace runway lights
                b7c9,Janitorial services,GS-26-77,GENERAL SERVICES ADMINISTRATION,PBS,2026-12-11,Presolicitation,,,561720,No,,
                """);
        // The properties must be set before Main.start, and the same token is handed to the
        // application below so that its requests are accepted.
        System.setProperty("fetcher.root", root.toString());
        System.setProperty("fetcher.token", "ingest-token");
        server = Main.start(0);
        registry.add("opportunitiesFetcher.baseUrl", () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/fetcher");
        registry.add("opportunitiesFetcher.bearerToken", () -> "ingest-token");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void ingestsTheLatestDatasetOnceAndTheSearchFindsItsNotices() throws Exception {
        try {
            // The two CSV rows give a count of two.
            assertThat(ingestService.ingestLatest("tester")).isEqualTo(2);
            // The recorded dataset date is what makes the second call below return zero.
            assertThat(dsl.fetchOne(SAM_GOV_INGEST_STATE).getLastIngestedSamDatasetDate()).isEqualTo(LocalDate.of(2026, 12, 14));
            // The same dataset is not ingested twice.
            assertThat(ingestService.ingestLatest("tester")).isZero();

            // Only the first notice matches runway and is active. Its posted time comes back with
            // the offset dropped and the clock time and milliseconds kept.
            mvc.perform(post("/nextgen/opportunitySearch/samgov").with(user("alice")).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{\"search\":\"runway\",\"activeOnly\":true}"))
                    .andExpect(jsonPath("$[*].solicitationNumber", contains("FA-26-01")))
                    .andExpect(jsonPath("$[0].postedDate").value("2026-12-10T09:15:00.123"));
            // Looking up the solicitation number returns the title with its comma intact, so the
            // quoted CSV field was read whole.
            mvc.perform(get("/nextgen/opportunitySearch/samgov").param("solNumber", "FA-26-01").with(user("alice")))
                    .andExpect(jsonPath("$.title").value("Runway lighting, phase 2"))
                    .andExpect(jsonPath("$.setAside").value("Total Small Business"))
                    .andExpect(jsonPath("$.responseDeadline").value("2027-01-12T14:00:00"));
        } finally {
            // The other tests count the stored notices of their own.
            dsl.deleteFrom(OPPORTUNITY_SEARCH_SAM_GOV).execute();
            // The ingest state row must go too, or a later ingest would skip this dataset as
            // already done.
            dsl.deleteFrom(SAM_GOV_INGEST_STATE).execute();
        }
    }
}
