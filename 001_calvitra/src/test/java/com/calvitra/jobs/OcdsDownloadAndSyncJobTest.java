/*
 * Runs the OCDS bulk download job on Quartz against local publisher files served over HTTP, and
 * checks the records it stores and what a later run refreshes. Before the context starts, the
 * dynamic property hook writes one JSON file per record under two publisher folders, starts the
 * HTTP server on a free port and points both publisher base URLs at it, so the job's run at
 * startup finds data. Each file holds its releases and a compiled release whose title may differ
 * from the last release. The test then edits the files, triggers the job by name and waits until
 * the expected change is stored and no job is executing.
 */
package com.calvitra.jobs;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RELEASE;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchOcdsRecordRecord;
import com.calvitra.stubs.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The OCDS job on Quartz: run at start against the OCDS stand-in, then again after the publishers changed. */
@SpringBootTest(properties = "opportunity.datasource.ocds.enabled=true")
class OcdsDownloadAndSyncJobTest {
    /**
     * Fixed once so every release date is an offset from the same instant, e.g. two hours ago is
     * older than one hour ago.
     */
    private static final OffsetDateTime NOW = OffsetDateTime.now(ZoneOffset.UTC);
    private static Path root;
    private static HttpServer server;

    @Autowired private DSLContext dsl;
    @Autowired private Scheduler scheduler;

    @DynamicPropertySource
    static void publishers(DynamicPropertyRegistry registry) throws IOException {
        // Runs before the Spring context is built, so the files, the server and the base URLs are
        // in place before the job first runs.
        root = Files.createTempDirectory("ocds");
        Files.createDirectories(root.resolve("find-a-tender"));
        Files.createDirectories(root.resolve("contracts-finder"));
        write("find-a-tender/a.json", "ocds-h6vhtk-0a", "School roof repairs", release("ocds-h6vhtk-0a", "a-1", 2, "tender", "School roof repairs"));
        write("find-a-tender/b.json", "ocds-h6vhtk-0b", "Bridge inspection", release("ocds-h6vhtk-0b", "b-1", 3, "tender", "Bridge inspection"));
        write("contracts-finder/c.json", "ocds-b5fd17-c1", "Library cleaning", release("ocds-b5fd17-c1", "c-1", 1, "tender", "Library cleaning"));
        // Not a Contracts Finder ocid: no record to look up, so the record is made from the release.
        Files.writeString(root.resolve("contracts-finder/d.json"), "{\"ocid\":\"ocds-other-d1\",\"releases\":["
                + release("ocds-other-d1", "d-1", 1, "planning", "Park lighting") + "]}");
        // Set before the server starts; port 0 lets the system pick a free port, which is read
        // back from the server address to build the base URL.
        System.setProperty("ocds.root", root.toString());
        server = Main.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocds/";
        registry.add("opportunity.datasource.ocds.find-a-tender.base-url", () -> base + "find-a-tender");
        registry.add("opportunity.datasource.ocds.contracts-finder.base-url", () -> base + "contracts-finder");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * The tag becomes the notice type, and an SME flag of true with VCSE false is expected to
     * store suitability as SME alone.
     */
    private static String release(String ocid, String id, int hoursAgo, String tag, String title) {
        return "{\"ocid\":\"" + ocid + "\",\"id\":\"" + id + "\",\"date\":\"" + NOW.minusHours(hoursAgo) + "\",\"tag\":[\"" + tag + "\"],"
                + "\"buyer\":{\"id\":\"GB-1\",\"name\":\"Kent County Council\"},"
                + "\"parties\":[{\"id\":\"GB-1\",\"address\":{\"locality\":\"Maidstone\",\"countryName\":\"United Kingdom\"}}],"
                + "\"tender\":{\"id\":\"T-" + id + "\",\"title\":\"" + title + "\",\"status\":\"active\","
                + "\"value\":{\"amount\":50000,\"currency\":\"GBP\"},\"classification\":{\"id\":\"45261000\"},"
                + "\"suitability\":{\"sme\":true,\"vcse\":false}}}";
    }

    private static void write(String file, String ocid, String compiledTitle, String... releases) throws IOException {
        // The compiled release copies the last release with its first title, the tender title,
        // replaced, so a record can change without a new release.
        String compiled = releases[releases.length - 1].replaceFirst("\"title\":\"[^\"]*\"", "\"title\":\"" + compiledTitle + "\"");
        Files.writeString(root.resolve(file), "{\"ocid\":\"" + ocid + "\",\"releases\":[" + String.join(",", releases)
                + "],\"compiledRelease\":" + compiled + "}");
    }

    private OpportunitySearchOcdsRecordRecord record(String ocid) {
        return dsl.fetchOne(OPPORTUNITY_SEARCH_OCDS_RECORD, OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.eq(ocid));
    }

    private void await(BooleanSupplier done) throws Exception {
        // Waits up to 300 × 100 ms, about 30 s, for the condition to hold and no job to be
        // running, then asserts the condition so that a timeout fails.
        for (int i = 0; i < 300 && !(done.getAsBoolean() && scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) Thread.sleep(100);
        assertThat(done.getAsBoolean()).isTrue();
    }

    @Test
    void storesNewRecordsAndRefreshesOnlyChangedOnes() throws Exception {
        // Waits for the run at startup to store a record from each publisher folder.
        await(() -> record("ocds-h6vhtk-0a") != null && record("ocds-other-d1") != null && record("ocds-b5fd17-c1") != null);
        OpportunitySearchOcdsRecordRecord a = record("ocds-h6vhtk-0a");
        assertThat(a.getSource()).isEqualTo("FIND_A_TENDER");
        assertThat(a.getBuyerLocality()).isEqualTo("Maidstone");
        assertThat(a.getEstimatedValue()).isEqualByComparingTo(new BigDecimal("50000"));
        assertThat(a.getSuitability()).containsExactly("SME");
        assertThat(record("ocds-b5fd17-c1").getSource()).isEqualTo("CONTRACTS_FINDER");
        assertThat(record("ocds-other-d1").getTitle()).isEqualTo("Park lighting");
        assertThat(record("ocds-other-d1").getNoticeType()).isEqualTo("planning");

        // A gets a new release; B's record changes without one, so it is not fetched again.
        write("find-a-tender/a.json", "ocds-h6vhtk-0a", "School roof and gutter repairs",
                release("ocds-h6vhtk-0a", "a-1", 2, "tender", "School roof repairs"),
                release("ocds-h6vhtk-0a", "a-2", 1, "tenderAmendment", "School roof and gutter repairs"));
        // B keeps its single release but gets a new compiled title; the job leaves its record as
        // it was, with the title "Bridge inspection".
        write("find-a-tender/b.json", "ocds-h6vhtk-0b", "Bridge inspection and repair",
                release("ocds-h6vhtk-0b", "b-1", 3, "tender", "Bridge inspection"));
        scheduler.triggerJob(JobKey.jobKey("OCDS Bulk Opportunities Download Job"));
        // Ready once A's latest release is a-2.
        await(() -> "a-2".equals(record("ocds-h6vhtk-0a").getLatestReleaseId()));

        a = record("ocds-h6vhtk-0a");
        assertThat(a.getTitle()).isEqualTo("School roof and gutter repairs");
        assertThat(a.getAllNoticeTypes()).containsExactly("tender", "tenderAmendment");
        assertThat(record("ocds-h6vhtk-0b").getTitle()).isEqualTo("Bridge inspection");
        // Three releases for the two records: a-1, a-2 and b-1.
        assertThat(dsl.fetchCount(OPPORTUNITY_SEARCH_OCDS_RELEASE, OPPORTUNITY_SEARCH_OCDS_RELEASE.OCID.like("ocds-h6vhtk-0%"))).isEqualTo(3);
    }
}
