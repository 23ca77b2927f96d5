package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

/**
 * Starts the stand-ins for the program's outside systems on 127.0.0.1 (README, "Stand-ins").
 * Plain HTTP stand-ins share one server on port 8091 (or the first argument), one path prefix each.
 * Folders and tokens come from system properties: fetcher.root (default stubs-data/fetcher) and
 * fetcher.token (default local-fetcher-token).
 * The SharePoint stand-in listens with HTTPS on port 8443 (or the second argument) and serves the
 * folder tree stubs/sharepoint (or the third argument).
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Stand-ins listening on http://127.0.0.1:" + http.getAddress().getPort());
        final int sharepointPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        final Path sharepointTree = Path.of(args.length > 2 ? args[2] : "stubs/sharepoint");
        SharepointStub.start(sharepointPort, sharepointTree);
        System.out.println("SharePoint stand-in listening on https://127.0.0.1:" + sharepointPort + ", serving " + sharepointTree.toAbsolutePath());
    }

    /** Starts the plain HTTP stand-ins on the port (0 for any free one). */
    public static HttpServer start(final int port) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        IntercomStub.register(http, "/intercom");
        FetcherStub.register(http, "/fetcher", Path.of(System.getProperty("fetcher.root", "stubs-data/fetcher")),
                System.getProperty("fetcher.token", "local-fetcher-token"));
        VirusScanStub.register(http, "/virusscan");
        http.start();
        return http;
    }
}
