/*
 * Starts the fetcher HTTP server from Main once for the class, over a temporary folder laid out as
 * sam-gov and sam-gov-archived datasets plus one notice's attachment, then calls
 * OpportunitiesFetcherClient against it. The folder and token are set as system properties before
 * Main.start. Port 0 lets the server take a free port, which baseUrl reads back. Both tests share
 * the folder and the server, and their downloads write new files into that folder.
 */
package com.calvitra.opportunitiesfetcher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.stubs.Main;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fetcher client against the fetcher stand-in serving a folder of this test's files. */
class OpportunitiesFetcherClientTest {

    @TempDir
    static Path root;
    static HttpServer server;
    static String baseUrl;

    @BeforeAll
    static void start() throws Exception {
        final Path datasets = Files.createDirectories(root.resolve("sam-gov/datasets"));
        // There are two dataset files, and the client must pick the later-named one, whose content
        // is the small CSV.
        Files.writeString(datasets.resolve("2026-11-30.csv"), "old");
        Files.writeString(datasets.resolve("2026-12-14.csv"), "NoticeId,Title\nN1,Roads\n");
        final Path archived = Files.createDirectories(root.resolve("sam-gov-archived/datasets"));
        // This is an archived dataset that is not ready yet; the expected NotReady(120, "still
        // packing") is this content split at its first space.
        Files.writeString(archived.resolve("2023.notready"), "120 still packing");
        Files.createDirectories(root.resolve("sam-gov/opportunities/N1/attachments/a1"));
        Files.writeString(root.resolve("sam-gov/opportunities/N1/attachments/a1/sow.txt"), "scope of work");
        System.setProperty("fetcher.root", root.toString());
        System.setProperty("fetcher.token", "t0ken");
        server = Main.start(0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fetcher";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void fetchesTheLatestDatasetAndANoticesAttachments() throws Exception {
        final OpportunitiesFetcherClient client = new OpportunitiesFetcherClient(baseUrl, "t0ken", 5, 5, 3);
        assertThat(client.getLatestDataset("sam-gov").datasetDate()).isEqualTo(LocalDate.of(2026, 12, 14));

        final Path target = root.resolve("dataset.csv");
        final DatasetDownloadResult result = client.downloadLatestDatasetTo("sam-gov", target);
        assertThat(result).isInstanceOfSatisfying(DatasetDownloadResult.Ready.class, ready -> {
            assertThat(ready.datasetDate()).isEqualTo(LocalDate.of(2026, 12, 14));
            // The size is 24 bytes: NoticeId,Title plus a newline is 15, and N1,Roads plus a
            // newline is 9.
            assertThat(ready.sizeBytes()).isEqualTo(24L);
        });
        assertThat(Files.readString(target)).startsWith("NoticeId,Title");

        assertThat(client.getAttachments("sam-gov", "N1").attachments()).extracting("name").containsExactly("sow.txt");
        final AttachmentDownloadResult attachment = client.downloadAttachmentTo("sam-gov", "N1", "a1", root.resolve("a1"));
        assertThat(attachment).isInstanceOfSatisfying(AttachmentDownloadResult.Ready.class,
                ready -> assertThat(ready.name()).isEqualTo("sow.txt"));
        // An attachment id with no folder comes back as NotFound rather than as an exception.
        assertThat(client.downloadAttachmentTo("sam-gov", "N1", "zz", root.resolve("zz")))
                .isInstanceOf(AttachmentDownloadResult.NotFound.class);
    }

    @Test
    void reportsNotReadyNotFoundAndRefusals() {
        final OpportunitiesFetcherClient client = new OpportunitiesFetcherClient(baseUrl, "t0ken", 5, 5, 3);
        assertThat(client.downloadArchivedDatasetTo(2023, root.resolve("fy2023")))
                .isEqualTo(new DatasetDownloadResult.NotReady(120, "still packing"));
        // No archived file exists for 2019, so the result is NotFound.
        assertThat(client.downloadArchivedDatasetTo(2019, root.resolve("fy2019")))
                .isInstanceOf(DatasetDownloadResult.NotFound.class);

        // A wrong bearer token surfaces as an OpportunitiesFetcherException whose message holds
        // the 401 status.
        final OpportunitiesFetcherClient wrongToken = new OpportunitiesFetcherClient(baseUrl, "nope", 5, 5, 3);
        assertThatThrownBy(() -> wrongToken.getLatestDataset("sam-gov"))
                .isInstanceOf(OpportunitiesFetcherException.class).hasMessageContaining("401");
    }
}
