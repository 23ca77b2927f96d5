package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts the stand-ins for the program's outside systems on 127.0.0.1 (README, "Stand-ins").
 * Plain HTTP stand-ins share one server on port 8091 (or the first argument), one path prefix each.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        IntercomStub.register(http, "/intercom");
        VirusScanStub.register(http, "/virusscan");
        http.start();
        System.out.println("Stand-ins listening on http://127.0.0.1:" + port);
    }
}
