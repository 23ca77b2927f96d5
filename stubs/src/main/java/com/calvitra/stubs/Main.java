package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

/**
 * Starts the stand-ins for the program's outside systems on 127.0.0.1 (README, "Stand-ins").
 * Plain HTTP stand-ins share one server on port 8091 (or the first argument), one path prefix each;
 * the HTTPS LLM stand-in listens on the next port. Folders and tokens come from system properties:
 * fetcher.root (default stubs-data/fetcher), fetcher.token (default local-fetcher-token) and
 * ocds.root (default stubs-data/ocds).
 * The SharePoint stand-in listens with HTTPS on port 8443 (or the second argument) and serves the
 * folder tree stubs/sharepoint (or the third argument). The HTTPS stand-ins' certificate is
 * Http.tls()'s.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        final int port = http.getAddress().getPort();
        startTls(port + 1);
        System.out.println("Stand-ins listening on http://127.0.0.1:" + port + " and https://127.0.0.1:" + (port + 1));
        final int sharepointPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        final Path sharepointTree = Path.of(args.length > 2 ? args[2] : "stubs/sharepoint");
        SharepointStub.start(sharepointPort, sharepointTree);
        System.out.println("SharePoint stand-in listening on https://127.0.0.1:" + sharepointPort + ", serving " + sharepointTree.toAbsolutePath());
    }

    /** Starts the plain HTTP stand-ins on the port (0 for any free one). */
    public static HttpServer start(final int port) throws IOException {
        // Listens on the loopback address only, so unlike the public services these routes answer
        // solely callers on the same machine.
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        IntercomStub.register(http, "/intercom");
        FetcherStub.register(http, "/fetcher", Path.of(System.getProperty("fetcher.root", "stubs-data/fetcher")),
                System.getProperty("fetcher.token", "local-fetcher-token"));
        OcdsStub.register(http, "/ocds", Path.of(System.getProperty("ocds.root", "stubs-data/ocds")));
        VirusScanStub.register(http, "/virusscan");
        VtApiStub.register(http, "/vtapi");
        LlmStub.register(http, "/llm");
        RagStub.register(http, "/rag");
        http.start();
        return http;
    }

    /** Starts the HTTPS stand-ins (the LLM, for Azure OpenAI clients) on the port (0 for any free one). */
    public static HttpsServer startTls(final int port) throws IOException {
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Http.tls()));
        LlmStub.register(https, "/llm");
        https.start();
        return https;
    }
}
